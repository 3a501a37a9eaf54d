/*
 * Harvests a WS-BPEL 2.0 process file into an artifact entity that owns a business process entity,
 * an optional deployment entity, and links to the WSDL and transformation artifacts the process
 * depends on. introspect stores the normalized URI in introspectURI and calls
 * generateArtifactAsset, which fingerprints the file and reuses a cached entity for that
 * fingerprint, or else parses the process, checks its service partner link and builds the entity
 * graph. Binding WSDLs come either from a bpel.xml beside the process or from the
 * MetadataManager's partner link type mapping, and relateEntities links each one through matching
 * partner link roles to WSDL port types. The finished entity is cached in MetadataManager under
 * its fingerprint only after every relationship is added.
 */
package com.oracle.oer.sync.plugin.artifact.bpel;

import com.flashline.util.FileUtils;
import com.flashline.util.StringUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.bpelModel.TPartnerLinkType;
import com.oracle.bpelModel.TRole;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataIntrospector;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.model.Relationship;
import com.oracle.oer.sync.oer.client.component.attributes.Attribute;
import com.oracle.oer.sync.plugin.artifact.wsdl.WSDLIntrospector;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.oasisOpen.docs.wsbpel.x20.process.executable.ProcessDocument;
import org.oasisOpen.docs.wsbpel.x20.process.executable.TPartnerLink;
import org.oasisOpen.docs.wsbpel.x20.process.executable.TPartnerLinks;
import org.oasisOpen.docs.wsbpel.x20.process.executable.TProcess;

public class BPEL2Introspector extends MetadataIntrospectorBase
{
	/**
	 * Asset types resolved once when the class loads; getDependentProcess and
	 * getDependentDeployment later find child entities by these same type values.
	 */
	public static String TYPE_BPEL_PROCESS      = lookupAssetType("businessprocess");
	public static String TYPE_BPEL_DEPLOYMENT   = lookupAssetType("deployment");
	
	/**
	 * Relationship types; relateEntities uses the entrypoint pair for the service partner link and
	 * the partnerlink pair for every other partner link.
	 */
	public static String REL_PROCESS_TO_DEPLOYMENT         = lookupRelType("businessprocess.deployment");
	public static String REL_PROCESS_TO_SERVICE_INTF       = lookupRelType("businessprocess.entrypoint");
	public static String REL_PROCESS_TO_PARTNER_INTF       = lookupRelType("businessprocess.partnerlink");
	
	public static String REL_DEPLOY_TO_ENTRY_ENDPOINT    = lookupRelType("businessprocess.realizedentrypoint");
	public static String REL_DEPLOY_TO_PARTNER_ENDPOINT  = lookupRelType("businessprocess.realizedpartnerlink");
	
    
    private MetadataLogger logger = MetadataManager.getLogger(BPELIntrospector.class);
    /**
     * Deployment server URL with its protocol replaced by "http"; when it is null no deployment
     * entity is built, so no deployment-to-endpoint relationships can be added either.
     */
    private String deploymentServerURL;

    public BPEL2Introspector(MetadataIntrospectionConfig config) throws Exception
    {
        super(config);
        this.deploymentServerURL = this.replaceProtocol(config.getDeploymentServerURL(), "http");
    }

    /**
     * introspectURI is set before generateArtifactAsset runs because that method and its helpers
     * read the field rather than a parameter; any exception is passed to handleException, and if
     * that returns normally the result is null.
     */
    @Override
    public Entity introspect(URI bpelURI) throws Exception
    {
    	ArtifactEntity entity = null;
        try {
            this.introspectURI = FileUtils.normalize(bpelURI);
            entity = this.generateArtifactAsset();
        } catch (Exception ex) {
            this.handleException(ex);
        }
        return entity;
    }

    private ArtifactEntity generateArtifactAsset() throws Exception
    {
        BPELExtensionsVisiter bpelVisitor = null;
        ArtifactEntity bpelArtifactEntity = null;

        TPartnerLink[] bpelPartnerLinkArray = null;
        String bpelServiceLinkName = null;
        URL bpelURL = null;
                
        MetadataManager metadataManager = MetadataManager.getInstance();

        // The XML fingerprint serves as the cache key for the artifact; without one there is
        // nothing to look up or store, so harvesting stops with an error.
        String bpelSFID = metadataManager.getFingerPrint(this.introspectURI, ArtifactAlgorithm.XML);
        if(bpelSFID == null)
        {
            String errMsg = "Failed to get fingerprint for artifact with URI: [" + this.introspectURI + "]";
            this.logger.error(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }

        // A cache hit returns the existing entity at once, so a BPEL file reached again during one
        // run is not parsed or related a second time.
        bpelArtifactEntity = (ArtifactEntity) metadataManager.getArtifactEntity(bpelSFID);
        if(bpelArtifactEntity != null)
        {
            this.logger.debug("Using existing ArtifactAsset for URI: [" + this.introspectURI + "] SFID: [" + bpelSFID + "] EntityID: [" +
                    bpelArtifactEntity.getId() + "] Path: [" + bpelArtifactEntity.getPath() + "].");
            return bpelArtifactEntity;
        }
        
        this.logger.debug("Creating a new ArtifactAsset for URI: [" + this.introspectURI + "].");

        try
        {
            bpelURL = this.introspectURI.toURL();

            ProcessDocument bpelProcessDoc = null;
            try
            {
                // Parse errors and read errors are logged here and rethrown, so the outer catch
                // logs them once more before they reach introspect.
                bpelProcessDoc = ProcessDocument.Factory.parse(FileUtils.convertURL(bpelURL));
            }
            catch (XmlException xex)
            {
                this.logger.error("Failed to parse BPEL file " + this.introspectURI + " due to: " + xex.getMessage());
                throw xex;
            }
            catch (IOException ioe)
            {
                this.logger.error("Failed to read BPEL file " + this.introspectURI + " due to: " + ioe.getMessage());
                throw ioe;
            }

            // The extensions visitor reads the same BPEL URI on its own and supplies the service
            // partner link name, the pick partner link name, invoked operations and transformation
            // file dependencies.
            bpelVisitor = new BPELExtensionsVisiter(this.introspectURI);

            this.logger.debug("Parsed input BPEL file.");

            TProcess process = bpelProcessDoc.getProcess();
            // The service partner link comes from the visitor; when that name is blank the pick
            // partner link is used instead, and if both are blank the process cannot be tied to an
            // entry interface, so harvesting fails.
            bpelServiceLinkName = bpelVisitor.getBpelServicePartnerLinkName();
            
			if(bpelServiceLinkName == null || bpelServiceLinkName.trim().length() == 0)
			{
				bpelServiceLinkName = bpelVisitor.getBpelPickPartnerLinkName();
			}
			
			if(bpelServiceLinkName == null || bpelServiceLinkName.trim().length() == 0)
			{
				throw new MetadataIntrospectionException("Partner link for BPEL service not found...");
			}            
          	
          
            TPartnerLinks partnerLinks = process.getPartnerLinks();
            bpelPartnerLinkArray = partnerLinks.getPartnerLinkArray();
            this.logger.debug("Found " + bpelPartnerLinkArray.length + " partner links in BPEL.");

            // The loop keeps going after a match so that every declared partner link is logged;
            // the name comparison is exact and case sensitive.
            boolean bpelServiceLinkExists = false;
            for (int i=0; i<bpelPartnerLinkArray.length; i++)
            {
            	if (bpelServiceLinkName.equals( bpelPartnerLinkArray[i].getName() ) )
            	{
            		bpelServiceLinkExists =true;
            	}
	    		this.logger.debug("PartnerLink Name: "+bpelPartnerLinkArray[i].getName()+
	    						"\n\tMyRole: "+bpelPartnerLinkArray[i].getMyRole()+
	    						"\n\tPartnerRole: "+bpelPartnerLinkArray[i].getPartnerRole()+
	    						"\n\tPartnerLinkType: "+bpelPartnerLinkArray[i].getPartnerLinkType());								
            }

            if (bpelServiceLinkExists == false )
            {
					throw new MetadataIntrospectionException("Partner link for BPEL service [Link name: "+
													bpelServiceLinkName +"] is not found in the partner link section...");
            }
            
            // The artifact's path is the normalized URI as a string, which relateEntities and
            // findOracleExtensionDependencies later use as the base for relative paths.
            bpelArtifactEntity = new ArtifactEntity(this.getArtifactType(), bpelSFID, process.getTargetNamespace(),
            		this.introspectURI.toString(), null, null, ArtifactAlgorithm.XML);

            AbstractEntity bizProcessEntity = this.generateAbstractAsset(process);
            if (bizProcessEntity != null)
            {
                // Each invoked operation becomes its own "Invoked Operation" harvester attribute
                // on the process entity; for example two operations produce two attributes, and an
                // empty array adds none.
                String[] ops = bpelVisitor.getOperationDependencies();
                for (int i = 0; i < ops.length; i++)
                {
                    Attribute a = new Attribute("Invoked Operation",Arrays.asList(new String[]{ops[i]}),true);
                    bizProcessEntity.addHarvesterPropery(a);
                }
                // The process entity is attached to the artifact here; getDependentProcess finds
                // it again by type through getChildEntity when relateEntities runs.
                bpelArtifactEntity.addRelationship(bizProcessEntity, MetadataIntrospectorBase.REL_ARTIFACT_TO_ASSET, false);
            }
        }
        catch(Exception ex)
        {
            this.logger.error("Failed to generate ArtifactAsset due to: " + ex.getMessage(), ex);
            throw ex;
        }

        // Transformation dependencies are harvested after the try block, once the artifact entity
        // exists to receive their manifest entries and relationships.
        this.findOracleExtensionDependencies(bpelVisitor.getTransformationDependencies(), 
        		bpelVisitor, bpelArtifactEntity);

        
        
        if(bpelPartnerLinkArray.length > 0)
        {
        	// The binding WSDL map is keyed by partner link name and holds WSDL ids; the base URI
        	// of the BPEL file is the directory where bpel.xml is looked for.
        	Map<String, Set<String>> ptWsdlMap = this.getBindingWsdls(bpelPartnerLinkArray, FileUtils.getBaseURI(bpelURL.toURI()));
 
        	this.logger.debug("Found " + ptWsdlMap.size() + " binding WSDL files.");

        	for(TPartnerLink partnerLink : bpelPartnerLinkArray)
        	{
        		// Partner links with no mapped WSDL are skipped without a message here, since
        		// getBindingWsdls has already logged why.
        		Set<String> wsdlSFIDs = ptWsdlMap.get(partnerLink.getName());
        		if(wsdlSFIDs != null)
        		{
            		for(String wsdlSFID : wsdlSFIDs)
            		{
                		ArtifactEntity wsdlArtifactEntity = (ArtifactEntity) MetadataManager.getInstance().getArtifactEntity(wsdlSFID);
                		// Only the partner link whose name equals the service link name is related
                		// as the process entry point; all others are related as partners.
                		if (bpelServiceLinkName.equals( partnerLink.getName() ) )
                		{
                			this.relateEntities(bpelArtifactEntity, wsdlArtifactEntity, partnerLink, true);	
                		}
                		else
                		{
                			this.relateEntities(bpelArtifactEntity, wsdlArtifactEntity, partnerLink, false);
                		}
            		}
        		}
        	}	
        }
        else
        {
        	this.logger.info("No partner links found in BPEL with for URI: [" + this.introspectURI + "] SFID: [" + bpelSFID + "] EntityID: [" +
        			bpelArtifactEntity.getId() + "] Path: [" + bpelArtifactEntity.getPath() + "].");
        }

        // The entity is cached only now, after all WSDL and transformation relationships are in
        // place, so a later cache hit returns the complete graph.
        metadataManager.putArtifactEntity(bpelSFID, bpelArtifactEntity);
        
        this.logger.debug("Added ArtifactAsset for URI: [" + this.introspectURI + "] SFID: [" + bpelSFID + "] EntityID: [" +
        		bpelArtifactEntity.getId() + "] Path: [" + bpelArtifactEntity.getPath() + "] to MetadataManager.");

        return bpelArtifactEntity;
    }

    /**
     * Links one binding WSDL to the BPEL artifact and, when a matching port type is found, relates
     * the process to the WSDL interface and the deployment to an endpoint; bpelService picks the
     * entrypoint or partnerlink relationship pair. The artifact-to-artifact link and the manifest
     * entry are added even when no port type matches.
     */
    private void relateEntities(ArtifactEntity bpelArtifactEntity, ArtifactEntity wsdlArtifactEntity, 
    		TPartnerLink bpelPartnerLink,boolean bpelService) throws Exception
    {
		// The deployment entity is null when no deployment server URL is configured, which skips
		// the endpoint step further down.
		AbstractEntity bizProcessEntity = this.getDependentProcess(bpelArtifactEntity);
		AbstractEntity deploymentEntity = this.getDependentDeployment(bizProcessEntity);
		String processToInterfaceRelation = null;
		String deploymentToEndpointRelation = null;
		if (bpelService) {
			processToInterfaceRelation = REL_PROCESS_TO_SERVICE_INTF;
			deploymentToEndpointRelation = REL_DEPLOY_TO_ENTRY_ENDPOINT;
		}
		else {
			processToInterfaceRelation = REL_PROCESS_TO_PARTNER_INTF;
			deploymentToEndpointRelation = REL_DEPLOY_TO_PARTNER_ENDPOINT;
		}		

        // Add relationship between BPEL and WSDL
		bpelArtifactEntity.addRelationship(wsdlArtifactEntity, MetadataIntrospectorBase.REL_ARTIFACT_TO_ARTIFACT, true);
        
        // Add manifest entry
        String relativePath = StringUtils.relativize(wsdlArtifactEntity.getPath(), bpelArtifactEntity.getPath());        
        // The manifest entry records the WSDL under the BPEL path together with the WSDL path
        // relative to it.
        bpelArtifactEntity.addManifestEntry(wsdlArtifactEntity, bpelArtifactEntity.getPath(), new URI(wsdlArtifactEntity.getPath()), relativePath);

		// Relate BPEL process and deployment to Interface and Endpoint
		TRole.PortType ptPortType = this.getPortTypeForPartnerLink(bpelPartnerLink, wsdlArtifactEntity,bpelService);
		
		if(ptPortType == null)
		{
			this.logger.warn("Skipping process to relate BPEL process/deployment to WSDL interface/endpoint as no matching port type found between BPEL partner link: " +
    				bpelPartnerLink.getPartnerLinkType() + " and partner link from WSDL for ArtifactAsset Name: [" + wsdlArtifactEntity.getName() + "] ID: [" + wsdlArtifactEntity.getId() + "].");
			return;
		}
		
		// findInterface is given a fresh empty set for each call, so each search starts with
		// nothing marked as visited.
		AbstractEntity interfaceEntity = WSDLIntrospector.findInterface(ptPortType.getName(), wsdlArtifactEntity, new HashSet());
		if(interfaceEntity != null)
		{
			this.logger.debug("Found Interface Entity for PortType [" + ptPortType.getName() + "].");

			// Add processToInterfaceRelationship
			if (processToInterfaceRelation != null)
				bizProcessEntity.addRelationship(interfaceEntity, processToInterfaceRelation, true);

			if (deploymentEntity != null)
			{
				AbstractEntity endpointEntity = null;
				// Endpoints are reached in two hops, interface to service to endpoint, and the
				// first one found is used; when none exists only the service link tries to build
				// one from the deployment, so a partner link without endpoints gets no deployment
				// relationship.
				AbstractEntity[] epArray = this.getDependentEndpoints(interfaceEntity);
				if(epArray.length == 0)
				{
					if (bpelService) 
					{
						// Try to make a endpoint from this BPEL by locating its deployment URL
		            	endpointEntity = this.generateEndpointForDeployment(deploymentEntity, interfaceEntity, wsdlArtifactEntity);
					}
            	}
            	else
            	{
                	endpointEntity = epArray[0];
            	}
	            
	            // Add deploymentToEndpointRelation
				if (endpointEntity != null && deploymentToEndpointRelation != null)
					deploymentEntity.addRelationship(endpointEntity, deploymentToEndpointRelation, true);
			}
		}
		else
		{
			this.logger.warn("Skipping process to relate BPEL process/deployment to WSDL interface/endpoint as no matching interface found between BPEL partner link: " +
    				bpelPartnerLink.getPartnerLinkType() + " and partner link from WSDL for ArtifactAsset Name: [" + wsdlArtifactEntity.getName() + "] ID: [" + wsdlArtifactEntity.getId() + "] for PortType :[" + ptPortType.getName() + "].");
		}
    }
    
    private AbstractEntity generateEndpointForDeployment(AbstractEntity deploymentEntity, 
    		AbstractEntity interfaceEntity, ArtifactEntity wsdlArtifactEntity) throws Exception
    {
    	AbstractEntity endpointEntity = null;
    	
    	String host = deploymentEntity.getHarvesterPropertyValue("http.host");
    	String port = deploymentEntity.getHarvesterPropertyValue("http.port");
    	String processDomain = deploymentEntity.getHarvesterPropertyValue("domain");
    	
    	String epUrlStr = null;
    	if(host != null && port != null && processDomain != null)
    	{
        	epUrlStr = "http://" + host + ":" + port + "/orabpel/" + processDomain + "/" + deploymentEntity.getShortName() + "/" + deploymentEntity.getVersion();
    	}
    	
    	this.logger.debug("Derived endpoint URL based on deployment info: [" + epUrlStr + "]");

    	
    	if(epUrlStr != null)
    	{
	    	String wsdlUrlStr = epUrlStr + "?wsdl";
	    	try
	    	{
		    	URI wsdlURI = new URI(wsdlUrlStr);
		    	MetadataIntrospector wsdlIntro = this.getIntrospector(wsdlURI);
		    	// The introspector is chosen per URI, so the remote WSDL is harvested the same way
		    	// as any other WSDL artifact.
		    	ArtifactEntity concreteWsdlArtifactEntity = (ArtifactEntity) wsdlIntro.introspect(wsdlURI);
		    	if (concreteWsdlArtifactEntity != null)
		    	{
		    		concreteWsdlArtifactEntity.setRelativePath(wsdlUrlStr);
		    		endpointEntity = MetadataManager.endpointTable.get(concreteWsdlArtifactEntity);
		    	}
	    	}
	    	catch(Exception e)
	    	{
				// Any failure to fetch or harvest the concrete WSDL is only logged, so the
				// fallback below still builds an endpoint from the derived URL.
				this.logger.warn("Unable to resolve the concrete WSDL at : [" + wsdlUrlStr + "]");
	    	}
    	}
    	
    	if (endpointEntity == null && epUrlStr != null)
    	{
    		String shortName;
    		// Short names may carry a "{namespace}" prefix, which is stripped so that "{urn:x}Foo"
    		// becomes "Foo"; names without a closing brace are used unchanged.
    		if (interfaceEntity.getShortName().lastIndexOf("}")>=0)
    			shortName = interfaceEntity.getShortName().substring(interfaceEntity.getShortName().lastIndexOf("}")+1);
    		else
    			shortName = interfaceEntity.getShortName();
    		
    		// The new endpoint takes its namespace from the interface, its version from the
    		// deployment, and the derived URL as its path.
    		endpointEntity = new AbstractEntity(WSDLIntrospector.TYPE_ENDPOINT, 
    				interfaceEntity.getNamespace(), 
    				shortName, 
    				null, 
    				deploymentEntity.getVersion(),
    				epUrlStr);

    		endpointEntity.addHarvesterProperty(HP_DEPLOYMENT_URL,deploymentServerURL);
    		endpointEntity.addRelationship(wsdlArtifactEntity, MetadataIntrospectorBase.REL_ARTIFACT_TO_ASSET, true);

    		// Create and relate service to the interface and endpoint
    		AbstractEntity serviceEntity = new AbstractEntity(WSDLIntrospector.TYPE_SERVICE, 
    				interfaceEntity.getNamespace(), 
    				deploymentEntity.getShortName(), 
    				null, 
    				deploymentEntity.getVersion(),
    				interfaceEntity.getInternalName());
    		serviceEntity.addRelationship(endpointEntity, WSDLIntrospector.REL_SERVICE_TO_ENDPOINT, false);
    		interfaceEntity.addRelationship(serviceEntity, WSDLIntrospector.REL_INTERFACE_TO_SERVICE, false);
    		
    	}
    	
    	return endpointEntity;
    }
    
    /**
     * Returns the process entity that generateArtifactAsset attached to the BPEL artifact, matched
     * by the process asset type.
     */
    private AbstractEntity getDependentProcess(ArtifactEntity bpelArtifactEntity) throws Exception
    {
    	return (AbstractEntity) bpelArtifactEntity.getChildEntity(TYPE_BPEL_PROCESS);
    }
    
    /**
     * Returns the deployment child of the process entity, matched by the deployment asset type.
     */
    private AbstractEntity getDependentDeployment(AbstractEntity bizProcessEntity) throws Exception
    {
    	return (AbstractEntity) bizProcessEntity.getChildEntity(TYPE_BPEL_DEPLOYMENT);
    }
    
    /**
     * Collects endpoints across all service entities related to the interface, in relationship
     * list order; relationships to anything other than a service are ignored, and an interface
     * without services yields an empty array.
     */
    private AbstractEntity[] getDependentEndpoints(AbstractEntity interfaceEntity)
    {
    	ArrayList epList = new ArrayList();
    	List<Relationship> relArray = interfaceEntity.getRelationships();
    	for(Relationship rel : relArray)
    	{
    		if(rel.getRelatedTo().getAssetType().equals(WSDLIntrospector.TYPE_SERVICE))
    		{
    			AbstractEntity[] svcEpArray = this.getDependentEndpointsFromService((AbstractEntity) rel.getRelatedTo());
    			for(int j = 0; j < svcEpArray.length; j++)
    			{
    				epList.add(svcEpArray[j]);
    			}
    		}
    	}

    	return (AbstractEntity[]) epList.toArray(new AbstractEntity[epList.size()]);
    }
    
    
    /**
     * Returns only the related entities whose asset type is the WSDL endpoint type, in
     * relationship order.
     */
    private AbstractEntity[] getDependentEndpointsFromService(AbstractEntity serviceEntity)
    {
    	ArrayList epList = new ArrayList();
    	
    	List<Relationship> relArray = serviceEntity.getRelationships();
    	for(Relationship rel : relArray)
    	{
    		if(rel.getRelatedTo().getAssetType().equals(WSDLIntrospector.TYPE_ENDPOINT))
    		{
    			epList.add(rel.getRelatedTo());
    		}
    	}
    	
    	return (AbstractEntity[]) epList.toArray(new AbstractEntity[epList.size()]);
    }
    
    /**
     * Finds the WSDL port type behind a BPEL partner link in three steps: the namespace of the
     * BPEL partner link type must equal the WSDL's target namespace, its local part must equal a
     * WSDL partner link type name, and a role of that type must be named like the BPEL role. The
     * first role that matches wins, and the found flag stops the outer loop as well. Returns null,
     * with a warning, when nothing matches or the WSDL declares no partner link types.
     */
    private TRole.PortType getPortTypeForPartnerLink(TPartnerLink bpelPartnerLink, ArtifactEntity wsdlArtifactEntity, boolean bpelService)
    {
    	TRole.PortType portType = null;

    	List<TPartnerLinkType> partnerLinks = wsdlArtifactEntity.getPartnerLinks();
    	boolean found = false;
    	for(TPartnerLinkType wsdlPartnerLinkType : partnerLinks)
    	{
			if(found)
				break;
			
			if(bpelPartnerLink.getPartnerLinkType().getNamespaceURI().equals(wsdlArtifactEntity.getNamespace()))
			{
				this.logger.debug("Partner link type namespaces matched!");
				if(bpelPartnerLink.getPartnerLinkType().getLocalPart().equals(wsdlPartnerLinkType.getName()))
				{
					this.logger.debug("Partner link type names matched!");
					
					String bpelPartnerRole = null;
					// The service link is the role the process itself plays, so MyRole names it;
					// for partners the process calls, PartnerRole names the role on the other
					// side.
					if (bpelService)
					{
						bpelPartnerRole = bpelPartnerLink.getMyRole();
						this.logger.debug("Using MyRole from BPEL partner link: " + bpelPartnerRole);
					}	
					else
					{
						bpelPartnerRole = bpelPartnerLink.getPartnerRole();
						this.logger.debug("Using PartnerRole from BPEL partner link: " + bpelPartnerRole);
					}	
					
					TRole[] wsdlPartnerLinkTypeRoles = wsdlPartnerLinkType.getRoleArray();
					this.logger.debug("Got " + wsdlPartnerLinkTypeRoles.length + " roles from wsdl");
					for(int j = 0; j < wsdlPartnerLinkTypeRoles.length; j++)
					{
						this.logger.debug("Matching wsdl partner link role: [" + wsdlPartnerLinkTypeRoles[j].getName() + "] with role from bpel: [" + bpelPartnerRole + "]");
						
						if(wsdlPartnerLinkTypeRoles[j].getName().equals(bpelPartnerRole))
						{
							this.logger.debug("Role matched! Returning port type: " + wsdlPartnerLinkTypeRoles[j].getPortType().getName());
							portType = wsdlPartnerLinkTypeRoles[j].getPortType();
							found = true;
							break;
						}
					}
				}
			}
    	}
    	
    	if(portType == null)
    	{
    		this.logger.warn("No matching port type found between BPEL partner link: " + bpelPartnerLink.getPartnerLinkType() +
    				" and partner links from WSDL: [" + wsdlArtifactEntity.getPath() + "] WSDL TNS: [" + wsdlArtifactEntity.getNamespace() + "] ArtifactAsset Name: [" + wsdlArtifactEntity.getName() + "] ID: [" + wsdlArtifactEntity.getId() + "].");
    	}
    	
    	return portType;
    }

    /**
     * Builds the process entity from the target namespace and name of the process; a deployment
     * entity is built and related only when a deployment server URL is configured. Errors are
     * logged and rethrown to the caller.
     */
    private AbstractEntity generateAbstractAsset(TProcess process) throws Exception
    {
       
        AbstractEntity bizProcessEntity = null;

        try
        {
	        this.logger.debug("Creating AbstractAsset.");

	        bizProcessEntity = new AbstractEntity(TYPE_BPEL_PROCESS, process.getTargetNamespace(),
	                process.getName(), null, null, null);
	        
	        if (this.deploymentServerURL != null)
	        {
	            AbstractEntity deploymentEntity =  this.generateDeploymentAsset(process);
	            if (deploymentEntity != null)
	            {
	            	if (this.deploymentServerURL != null)
	            		deploymentEntity.addHarvesterProperty(HP_DEPLOYMENT_URL,this.deploymentServerURL);
	
	                bizProcessEntity.addRelationship(deploymentEntity,
	                        REL_PROCESS_TO_DEPLOYMENT, false);
	            }
	        }        	
        }
        catch(Exception ex)
        {
            this.logger.error("Failed to generate AbstractAsset due to: " + ex.getMessage(), ex);
            throw ex;
        }

        return bizProcessEntity;
    }

    /**
     * The deployment entity shares the process's namespace and name and uses the deployment server
     * URL as its path; with no URL it returns null.
     */
    private AbstractEntity generateDeploymentAsset(TProcess process) throws Exception
    {
        AbstractEntity deploymentEntity = null;

        this.logger.debug("Creating AbstractAsset.");

        String procPath = this.deploymentServerURL;
        if (procPath != null)
        {
            deploymentEntity = new AbstractEntity(TYPE_BPEL_DEPLOYMENT, process.getTargetNamespace(),
                process.getName(), null, null, procPath);
        }
        return deploymentEntity;
    }

    /**
     * Maps each partner link name to the ids of its binding WSDLs, using one of two sources. When
     * a bpel.xml exists in the process directory and can be opened, its partner link to WSDL file
     * entries are introspected one by one. Otherwise each partner link's type QName is looked up
     * in MetadataManager's mapping of already harvested WSDLs. Sets collapse duplicate ids, and
     * partner links without a type or a mapping are logged and left out.
     */
    private Map<String, Set<String>> getBindingWsdls(TPartnerLink[] bpelPtLinkArray, URI processDir) throws Exception
    {
    	Map<String, Set<String>> partnerLinkWsdlMap = new HashMap<String, Set<String>>();

    	// bpel.xml file is optional and may or may not be there
    	String bindingFileName = processDir + "/bpel.xml";
    	
    	// if bpel.xml is there
    	URI bindingURI = URI.create(bindingFileName);
    	BpelWsdlBindingVisiter bpelXmlVisiter = null;
    	
    	if (FileUtils.exists(bindingURI))
    	{
        	try
        	{
        		bpelXmlVisiter = new BpelWsdlBindingVisiter(bindingURI);
        	}
        	catch(Exception e)
        	{
        		// A bpel.xml that exists but cannot be opened is treated as absent, which switches
        		// to the lookup by partner link type.
        		this.logger.debug("Unable to find bpel.xml file.  Continuing without one:  "+bindingURI);
        	}
    	}
    	
    	if (bpelXmlVisiter != null) /* if bpel.xml is there */
    	{
	        this.logger.debug("Now parsing BPEL-WSDL binding file: " + bindingFileName);
	
	        bpelXmlVisiter.visitRoot();
	
	        this.logger.debug("Parsed BPEL-WSDL binding file: " + bindingFileName);
	
	        Map<String, String> bpelXmlMap= bpelXmlVisiter.getPartnerLinkWsdlMap();
	        Iterator<String> ptEnum = bpelXmlMap.keySet().iterator();
	
	        // processPartnerLink advances the iterator itself by calling next, so each pass of
	        // this loop consumes exactly one key.
	        while(ptEnum.hasNext())
	        {
	        	this.processPartnerLink(partnerLinkWsdlMap, bpelXmlMap, ptEnum);
	        }
    	}
    	else 	// if bpel.xml is NOT there 
    	{
    		this.logger.debug("Finding binding WSDLs for BPEL partner links.");

	    	MetadataManager mtdtMngr = MetadataManager.getInstance();
	    	for(int i = 0; i < bpelPtLinkArray.length; i++)
	    	{
	    		TPartnerLink ptl = bpelPtLinkArray[i];
	    		if(ptl.getPartnerLinkType() != null && ptl.getPartnerLinkType().toString().trim().length() > 0)
	    		{
		    		List<String> wsdlList = mtdtMngr.getMappedWsdlsByPartnerLink(ptl.getPartnerLinkType());
		    		if(wsdlList != null && wsdlList.size() > 0)
		    		{
		    			for(String wsdlSFID : wsdlList)
		    			{
		        			Set<String> wsdlSFIDs = partnerLinkWsdlMap.get(ptl.getName());
		                	if(wsdlSFIDs == null)
		                	{
		                		wsdlSFIDs = new HashSet<String>();
		                		partnerLinkWsdlMap.put(ptl.getName(), wsdlSFIDs);
		                	}
		
		                	wsdlSFIDs.add(wsdlSFID);
		    			}
		    		}
		    		else
		    		{
		    			String errMsg = "No binding WSDL found for BPEL partner link - Name: [" + ptl.getName() + "] PartnerLinkType: [" + ptl.getPartnerLinkType() + "]. Cannot proceed...";
		    			this.logger.debug(errMsg);
		    		}
	    		}
	    		else
	    		{
	    			String errMsg = "Invalid BPEL. Partner link - Name: [" + ptl.getName() + "] is incomplete. No PartnerLinkType information found for this partner link.";
	    			this.logger.debug(errMsg);
	    		}
	    	}
    	}
    	
    	return partnerLinkWsdlMap;
    }

	/**
	 * Introspects the WSDL for the next bpel.xml entry and adds the resulting entity's id to the
	 * set for that partner link name. Entries that look like URLs are used as URIs directly;
	 * others are treated as file paths, and in both cases the raw string is kept as the relative
	 * path. Any exception goes to handleException instead of ending the caller's loop directly.
	 */
	private void processPartnerLink(Map<String, Set<String>> partnerLinkWsdlMap, 
			Map<String, String> bpelXmlMap, Iterator<String> ptEnum)
			throws URISyntaxException, MetadataIntrospectionException,
			Exception 
	{
		try
		{
			String partnerLinkName = ptEnum.next();
			String wsdlFileFullName = bpelXmlMap.get(partnerLinkName);
			this.logger.debug("Introspecting binding WSDL: [" + wsdlFileFullName + "] for PartnerLinkType: [" + partnerLinkName + "].");
			
			String relPath = null;
			URI wsdlURI = null;
			if(FileUtils.isURL(wsdlFileFullName))
			{
				wsdlURI = new URI(wsdlFileFullName);
				relPath = wsdlFileFullName;
			}
			else
			{
				wsdlURI =  new File(wsdlFileFullName).toURI();
				relPath = wsdlFileFullName;
			}
			
			this.logger.debug("Derived WSDL URI: " + wsdlURI);
			
			MetadataIntrospector wsdlIntro = this.getIntrospector(wsdlURI);
			ArtifactEntity wsdlArtifactEntity = (ArtifactEntity) wsdlIntro.introspect(wsdlURI);
			if (wsdlArtifactEntity != null)
			{
				wsdlArtifactEntity.setRelativePath(relPath);
				
				Set<String> wsdlSFIDs = partnerLinkWsdlMap.get(partnerLinkName);
				if(wsdlSFIDs == null)
				{
					wsdlSFIDs = new HashSet<String>();
					partnerLinkWsdlMap.put(partnerLinkName, wsdlSFIDs);
				}	

				// generateArtifactAsset later passes these ids to getArtifactEntity, so they serve
				// as the cache keys for the WSDL entities there.
				wsdlSFIDs.add(wsdlArtifactEntity.getId());
			}
			else
			{
				this.logger.warn("No entity was generated for artifact with URI: [" + wsdlURI + "].");
			}
		}
		catch(Exception e)
		{
			this.handleException(e);
		}
	}
        
    /**
     * Harvests each transformation file named by the visitor and records it as a manifest entry
     * and an artifact-to-artifact relationship of the BPEL artifact. URL entries are made relative
     * to the BPEL path; file entries take their relative path from the visitor and become file
     * URIs. A null array adds nothing, and an entry that produces no entity is only logged.
     */
    private void findOracleExtensionDependencies(String[] depArtifactFileArray, BPELExtensionsVisiter bpelVisitor,ArtifactEntity bpelArtifactEntity) 
    								throws Exception
    {
		if (depArtifactFileArray != null)
		{
			for (int i = 0; i < depArtifactFileArray.length; i++)
			{
				String transformFileURIStr = null;
				String relativeURI = "";

				URI transformFileNameURI = null;
				if (FileUtils.isURL(depArtifactFileArray[i]))
				{
					transformFileURIStr = depArtifactFileArray[i];
					relativeURI = StringUtils.relativize(transformFileURIStr, bpelArtifactEntity.getPath()); 
					transformFileNameURI = new URI(transformFileURIStr);
				}	
				else
				{
					relativeURI = bpelVisitor.getRelativePath(depArtifactFileArray[i]);
					transformFileNameURI = new File(depArtifactFileArray[i]).toURI();
				}    
				        
	            MetadataManager metadataManager = MetadataManager.getInstance();
				// The introspector is picked by MetadataManager per URI, so each dependency is
				// harvested by whichever introspector handles its file type.
				MetadataIntrospector introspector = metadataManager.getMetadataIntrospector(transformFileNameURI);
	            
	            ArtifactEntity xslEntity = (ArtifactEntity) introspector.introspect(transformFileNameURI);
	            
			    if(xslEntity != null)
			    {
			    	bpelArtifactEntity.addManifestEntry(xslEntity, bpelArtifactEntity.getPath(), transformFileNameURI, relativeURI);
			    	bpelArtifactEntity.addRelationship(xslEntity, MetadataIntrospectorBase.REL_ARTIFACT_TO_ARTIFACT,true);
			    }
			    else
			    {
			    	this.logger.warn("No entity was generated for artifact with URI: [" + transformFileNameURI + "].");
			    }
			}

		}
	}

}
