/*
 * Turns one BPEL process file into an artifact entity linked to the assets it describes, and
 * caches the result in MetadataManager under the file's XML fingerprint. introspect stores the
 * normalized URI in the shared introspectURI field, and generateArtifactAsset reads that field
 * throughout. generateArtifactAsset parses the process and checks that its service partner link is
 * declared. It then builds a process entity, plus a deployment entity when a deployment server URL
 * is configured, and relates the transformation files the process uses. Partner links are mapped
 * to binding WSDLs through getBindingWsdls, taken from a bpel.xml next to the process or from the
 * manager's partnerLinkType index. relateEntities then ties each WSDL's interface and endpoint to
 * the process and deployment, creating an endpoint and service when none exist.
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
import org.xmlsoap.schemas.ws.x2003.x03.businessProcess.ProcessDocument;
import org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TPartnerLink;
import org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TPartnerLinks;
import org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TProcess;

public class BPELIntrospector extends MetadataIntrospectorBase {
	
	/**
	 * Resolved when the class loads and shared by every instance; the two type strings are also
	 * the keys getChildEntity uses to find the process child of the artifact and the deployment
	 * child of the process.
	 */
	public static String TYPE_BPEL_PROCESS = lookupAssetType("businessprocess");
	public static String TYPE_BPEL_DEPLOYMENT = lookupAssetType("deployment");
	
	/**
	 * The deployment link is added in generateAbstractAsset; relateEntities picks between the
	 * entry-point and partner-link interface relations by whether the link is the process's
	 * service link.
	 */
	public static String REL_PROCESS_TO_DEPLOYMENT = lookupRelType("businessprocess.deployment");
	public static String REL_PROCESS_TO_SERVICE_INTF = lookupRelType("businessprocess.entrypoint");
	public static String REL_PROCESS_TO_PARTNER_INTF = lookupRelType("businessprocess.partnerlink");
	
	/**
	 * Chosen in relateEntities the same way: entry endpoint for the service link, partner endpoint
	 * for every other link.
	 */
	public static String REL_DEPLOY_TO_ENTRY_ENDPOINT = lookupRelType("businessprocess.realizedentrypoint");
	public static String REL_DEPLOY_TO_PARTNER_ENDPOINT = lookupRelType("businessprocess.realizedpartnerlink");


 	private MetadataLogger logger = MetadataManager.getLogger(BPELIntrospector.class);

	/**
	 * When null, no deployment entity is created, so relateEntities skips all endpoint work and
	 * generateEndpointForDeployment is never reached.
	 */
	private String deploymentServerURL;
	
	/**
	 * The configured deployment server URL is passed through replaceProtocol with "http" once,
	 * before any introspection uses it.
	 */
	public BPELIntrospector(MetadataIntrospectionConfig config) throws Exception {
		super(config);
    	deploymentServerURL = replaceProtocol(config.getDeploymentServerURL(), "http");
	}

	/**
	 * introspectURI must be set before generateArtifactAsset runs, because that method and its
	 * helpers read the field rather than taking a parameter. If handleException returns without
	 * throwing, the method returns null.
	 */
	@Override 
	public Entity introspect(URI bpelURI) throws Exception {

		ArtifactEntity entity = null;
		
		try {
			this.introspectURI = FileUtils.normalize(bpelURI);
			entity = generateArtifactAsset();
		} catch(Exception ex) {
			handleException(ex);
		}
		
		return entity;
		
	}
 	
 	/**
 	 * Builds the artifact in a fixed order: cache check, parse, service-link validation, process
 	 * and deployment entities, transformation dependencies, binding WSDL relationships, and only
 	 * then the cache store.
 	 */
 	private ArtifactEntity generateArtifactAsset() throws Exception {

  		BPELExtensionsVisiter bpelVisitor = null;
  		ArtifactEntity bpelArtifactEntity = null;
  		TPartnerLink[] bpelPartnerLinkArray = null;
  		String bpelServiceLinkName = null;
  		URL bpelURL = null;
// retrive artifact from metadata manager
   		MetadataManager metadataManager = MetadataManager.getInstance();
  		// The XML fingerprint is the cache key for the whole artifact; without it neither the
  		// lookup nor the final store can work, so a null fingerprint stops introspection.
  		String bpelSFID = metadataManager.getFingerPrint(this.introspectURI, ArtifactAlgorithm.XML);
  		if (bpelSFID == null) {
  			String errMsg = "Failed to get fingerprint for artifact with URI: ["+introspectURI+"]";
  			logger.error(errMsg);
  			throw new MetadataIntrospectionException(errMsg);
  		}
	
		// A cached entity is returned as it is, so content with the same fingerprint is parsed and
		// related only once.
		bpelArtifactEntity = (ArtifactEntity) metadataManager.getArtifactEntity(bpelSFID);
  		if (bpelArtifactEntity != null) {
  			logger.debug("Using existing ArtifactAsset for URI: ["
			+introspectURI + "] SFID: ["
			+bpelSFID + "] EntityID: ["
			+bpelArtifactEntity.getId() + "] Path: ["
			+bpelArtifactEntity.getPath() + "].");
    		return bpelArtifactEntity;
   		}

  		logger.debug("Creating a new ArtifactAsset for URI: ["
			+this.introspectURI + "].");
// continue constructing artifact entity 
 		try {
  			// The URL is kept because the directory searched for bpel.xml is derived from it
  			// later.
  			bpelURL = introspectURI.toURL();
  			
			ProcessDocument bpelProcessDoc = null;
			try {
		  		// Parse and read failures are logged here and rethrown; the outer catch logs them
		  		// again before they leave the method.
		  		bpelProcessDoc = ProcessDocument.Factory.parse(FileUtils.convertURL(bpelURL));
			} catch (XmlException xex) {
				logger.error("Failed to parse BPEL file " + this.introspectURI
						+ " due to: " + xex.getMessage());
				throw xex;
			} catch (IOException ioe) {
				logger.error("Failed to read BPEL file " 
						+ this.introspectURI + " due to: " 
						+ ioe.getMessage());
				throw ioe;
			}
				
 			// The visitor reads the same URI on its own, apart from the XmlBeans parse, and
 			// supplies the service link name, the invoked operations and the transformation file
 			// list.
 			bpelVisitor = new BPELExtensionsVisiter(this.introspectURI);
  			logger.debug("Parsed input BPEL file.");
  			TProcess process = bpelProcessDoc.getProcess();
			// The name from the visitor's service partner link is preferred; when it is null or
			// blank, the pick partner link name is used, and if both are blank introspection
			// fails.
			bpelServiceLinkName = bpelVisitor.getBpelServicePartnerLinkName();
			if(bpelServiceLinkName == null || bpelServiceLinkName.trim().length() == 0)
			{
				bpelServiceLinkName = bpelVisitor.getBpelPickPartnerLinkName();
				if(bpelServiceLinkName == null || bpelServiceLinkName.trim().length() == 0)	
					throw new MetadataIntrospectionException("Partner link for BPEL service not found...");
			}
			TPartnerLinks partnerLinks = process.getPartnerLinks();			
			bpelPartnerLinkArray = partnerLinks.getPartnerLinkArray();
			logger.debug("Found " + bpelPartnerLinkArray.length + " partner links in BPEL.");
 			boolean bpelServiceLinkExists = false;
			// The loop does not break on a match so that every partner link is logged.
			for(int i=0 ; i < bpelPartnerLinkArray.length ; i++)
			{
				if(bpelServiceLinkName.equals(bpelPartnerLinkArray[i].getName()))
				{
					bpelServiceLinkExists = true;	
				}
				logger.debug("PartnerLink Name: " + bpelPartnerLinkArray[i].getName()
						+ "\n\tMyRole: " + bpelPartnerLinkArray[i].getMyRole()
						+ "\n\tPartnerRole: " + bpelPartnerLinkArray[i].getPartnerRole()
						+ "\n\tPartnerLinkType: " + bpelPartnerLinkArray[i].getPartnerLinkType());
			}
			// The service link name must equal a declared partner link name exactly, case
			// included; otherwise no entity is built.
			if(!bpelServiceLinkExists)
			{
				throw new MetadataIntrospectionException("Partner link for BPEL service [Link name: "
						+ bpelServiceLinkName +"] is not found in the partner link section...");
			}
 		
			// The artifact path is the normalized URI string, which relateEntities and
			// findOracleExtensionDependencies later relativize other paths against.
			bpelArtifactEntity = new ArtifactEntity( getArtifactType() ,
						bpelSFID,
                        process.getTargetNamespace(),
                        this.introspectURI.toString(),
                        null, 
                        null, 
                        ArtifactAlgorithm.XML);

			
  			// Generate the AbstractAsset represenging the BPEL Process itself.
  			// Generate the AbstractAsset represenging the BPEL Deployment, if possible, and add relationship to Process.
	 		AbstractEntity bizProcessEntity = generateAbstractAsset(process);
  			if (bizProcessEntity!= null) {
  				//BPEL realted tags will be processed here. i.e., <invoke ...> operation name, etc.
  				String[] ops = bpelVisitor.getOperationDependencies();
  				// Each invoked operation becomes its own single-valued "Invoked Operation"
  				// attribute, so three operations give three attributes on the process entity.
  				for ( int i = 0 ; i < ops.length ; i++) {
  					Attribute attribute = new Attribute("Invoked Operation", Arrays.asList(new String[] { ops[i] }),true);
  					bizProcessEntity.addHarvesterPropery(attribute);
  				}
 				// This relationship is what getDependentProcess later finds through the process
 				// type key.
 				bpelArtifactEntity.addRelationship(bizProcessEntity, REL_ARTIFACT_TO_ASSET, false);
  			}
  			
 		} catch (Exception ex) {
 			logger.error("Failed to generate ArtifactAsset due to: " + ex.getMessage(), ex);
			throw ex;
  		}
 		// Runs after the try block, so failures here skip its error log. bpelVisitor is non-null
 		// here because any earlier failure has already thrown.
 		findOracleExtensionDependencies(bpelVisitor.getTransformationDependencies(), bpelVisitor, bpelArtifactEntity);
 // process the BPEL partner links and find the corresponding binding WSDLs
 		if (bpelPartnerLinkArray.length > 0) {
 			// bpel.xml is looked for in the directory of the process file.
 			Map <String, Set<String>> ptWsdlMap 
				= getBindingWsdls(bpelPartnerLinkArray, 
						FileUtils.getBaseURI(bpelURL.toURI()));
			logger.debug("Found " + ptWsdlMap.size() + " binding WSDL files.");
		
			// For each binding WSDL file, relate it to the BPEL artifact.
			for (TPartnerLink partnerLink : bpelPartnerLinkArray) {
				// The map is keyed by partner link name; links with no binding WSDL have no entry
				// and are skipped.
				Set<String> wsdlSFIDs = ptWsdlMap.get(partnerLink.getName());
				if (wsdlSFIDs != null) {
					for (String wsdlSFID : wsdlSFIDs) {
						// The set holds fingerprints, and each WSDL artifact is fetched back from
						// the manager by that value.
						ArtifactEntity wsdlArtifactEntity 
							= (ArtifactEntity) MetadataManager.getInstance().getArtifactEntity(wsdlSFID);
					    // Only the service link is related with the service flag, which selects
					    // entry-point relations and allows endpoint creation.
					    if(bpelServiceLinkName.equals(partnerLink.getName()))
					    {
							relateEntities(bpelArtifactEntity, wsdlArtifactEntity, partnerLink, true);
					    }
					    else
					    {
					    	relateEntities(bpelArtifactEntity, wsdlArtifactEntity, partnerLink, false);
					    }
					}
				}
			}
 		} else {
	 		logger.info("No partner links found in BPEL with for URI: ["
				+this.introspectURI + "] SFID: ["
				+bpelSFID + "] EntityID: ["
				+bpelArtifactEntity.getId() + "] Path: ["
				+bpelArtifactEntity.getPath() + "].");
 		}

  		// put the artifact asset in metadata manager.
   		metadataManager.putArtifactEntity(bpelSFID, bpelArtifactEntity);
   		logger.debug("Added ArtifactAsset for URI: ["
			+this.introspectURI + "] SFID: ["
			+bpelSFID + "] EntityID: ["
			+bpelArtifactEntity.getId() + "] Path: ["
			+bpelArtifactEntity.getPath() + "] to MetadataManager.");
  		return  bpelArtifactEntity;
	}
 	
    /**
     * Relates one binding WSDL to the BPEL artifact. It first records the WSDL as an artifact
     * dependency and manifest entry, then finds the port type, interface and endpoint, and links
     * them to the process and, when present, to the deployment.
     */
    private void relateEntities(ArtifactEntity bpelArtifactEntity, 
    		ArtifactEntity wsdlArtifactEntity, 
    		TPartnerLink bpelPartnerLink,
    		boolean bpelService) 
    throws Exception {
// retrive the process and deloyment assets for the BPEL ArtifactEntity
 		AbstractEntity bizProcessEntity = getDependentProcess(bpelArtifactEntity);
 		// Null when no deployment server URL was configured, because no deployment child was
 		// added.
 		AbstractEntity deploymentEntity = getDependentDeployment(bizProcessEntity);
   		String processToInterfaceRelation = null;
   		String deploymentToEndpointRelation = null;
   	
 		if(bpelService)
  		{
   			processToInterfaceRelation = REL_PROCESS_TO_SERVICE_INTF;
   			deploymentToEndpointRelation = REL_DEPLOY_TO_ENTRY_ENDPOINT;
  		}
  		else
  		{
   			processToInterfaceRelation = REL_PROCESS_TO_PARTNER_INTF;
   			deploymentToEndpointRelation = REL_DEPLOY_TO_PARTNER_ENDPOINT;
  		}

  		// Added before the port type lookup, so the WSDL is recorded as a dependency even when no
  		// interface can be matched.
  		bpelArtifactEntity.addRelationship(wsdlArtifactEntity, REL_ARTIFACT_TO_ARTIFACT, true);

  		// The WSDL path is made relative to the BPEL path for the manifest entry, while the
  		// absolute WSDL path is passed alongside as a URI.
  		String relativePath 
			= StringUtils.relativize(wsdlArtifactEntity.getPath(), 
					bpelArtifactEntity.getPath());
		bpelArtifactEntity.addManifestEntry(wsdlArtifactEntity, 
				bpelArtifactEntity.getPath(), 
				new URI(wsdlArtifactEntity.getPath()),
				relativePath);

  		// Returning early on a null port type also leaves the process and deployment without
  		// interface or endpoint links for this WSDL.
  		TRole.PortType ptPortType = 
  			getPortTypeForPartnerLink(bpelPartnerLink, wsdlArtifactEntity,bpelService);
  		if (ptPortType == null) {
  			// skip processing as we could not find the PortType for this partnerlink.
  			logger.warn("Skipping process to relate BPEL process/deployment to WSDL interface/endpoint as no matching port type found "
					+"between BPEL partner link: "+ bpelPartnerLink.getPartnerLinkType()
					+" and partner link from WSDL for ArtifactAsset Name: ["
					+wsdlArtifactEntity.getName() + "] ID: ["
					+wsdlArtifactEntity.getId() + "].");
  			return;
  		}
   		AbstractEntity interfaceEntity = 
			WSDLIntrospector.findInterface(ptPortType.getName(), wsdlArtifactEntity, new HashSet());
   		if (interfaceEntity != null) {
   			logger.debug("Found Interface Entity for PortType ["+ptPortType.getName()+"].");
   			if (processToInterfaceRelation != null) {
   				bizProcessEntity.addRelationship(interfaceEntity, processToInterfaceRelation, true);
  			}
   			if (deploymentEntity != null) {
 	  			AbstractEntity endpointEntity = null;

				// check if there is already a dependent endpoint for this service interface.
 	  			AbstractEntity[] epArray = getDependentEndpoints(interfaceEntity);
 	  			if (epArray.length == 0) {

 	  				// no endpoint was found. try to create one for the dependent deployment if it is a service binding.
 	  				if (bpelService) {
 	  				endpointEntity = generateEndpointForDeployment(deploymentEntity, 
			  				interfaceEntity, 
			  				wsdlArtifactEntity);
 	  				}

 	  			} else {
		  			endpointEntity = epArray[0];	
		  		}
 	  			if (endpointEntity != null && deploymentToEndpointRelation != null) {
	  				deploymentEntity.addRelationship(endpointEntity, deploymentToEndpointRelation, true);
		  		}

  			} 
  		} else {
  			// skip processing as we could not find interface for this port type.
  			logger.warn("Skipping process to relate BPEL process/deployment to WSDL interface/endpoint as no matching interface found "
					+"between BPEL partner link: "+ bpelPartnerLink.getPartnerLinkType()
					+" and partner link from WSDL for ArtifactAsset Name: ["
					+wsdlArtifactEntity.getName() + "] ID: ["
					+wsdlArtifactEntity.getId() + "] for PortType :" + "["
					+ptPortType.getName()+"].");
  		}
    }

    private AbstractEntity generateEndpointForDeployment(AbstractEntity deploymentEntity,
			AbstractEntity interfaceEntity, ArtifactEntity wsdlArtifactEntity)
    throws Exception {

    	AbstractEntity endpointEntity = null;

    // try to derive the concrete WSDL URL from the deployment URL and
    // try to introspect it directly to get the endpoint.
		String host = deploymentEntity.getHarvesterPropertyValue("http.host");
		String port = deploymentEntity.getHarvesterPropertyValue("http.port");
		String processDomain = deploymentEntity.getHarvesterPropertyValue("domain"); 
 		String epUrlStr = null;
		if (host != null && port != null && processDomain != null)
		{
	 		epUrlStr = "http://"+host+":"+port+"/orabpel/"
			+processDomain+"/"
			+deploymentEntity.getShortName()+"/"
			+deploymentEntity.getVersion();
 		}
 		logger.debug("Derived endpoint URL based on deployment info: ["+epUrlStr+"]");

 	// Derive WSDL URL from Endpoint URL
 		if (epUrlStr != null) {
	 		// The concrete WSDL is introspected with whatever introspector getIntrospector picks
	 		// for the URI; any failure only logs a warning and falls through to building the
	 		// endpoint from deployment data.
	 		String wsdlUrlStr = epUrlStr + "?wsdl";
			try {
				URI wsdlURI =  new URI(wsdlUrlStr);
				MetadataIntrospector wsdlIntro = getIntrospector(wsdlURI);
 				ArtifactEntity concreteWsdlArtifactEntity 
					= (ArtifactEntity)wsdlIntro.introspect(wsdlURI);
 				if (concreteWsdlArtifactEntity != null) {
		  			concreteWsdlArtifactEntity.setRelativePath(wsdlUrlStr);
 					// The endpoint comes from the manager's endpoint table keyed by the concrete
 					// WSDL artifact; a missing entry leaves it null and triggers the fallback
 					// below.
 					endpointEntity = MetadataManager.endpointTable.get(concreteWsdlArtifactEntity);
 			  	}
 			} catch (Exception e) {
 				logger.warn("Unable to resolve the concrete WSDL at : ["+wsdlUrlStr+"]");
 			}
 		}
 		
 // If the concrete WSDL could not be introspected, create the service and endpoint from the deployment info.
 		if (endpointEntity == null && epUrlStr != null) {
 			String shortName;
 			// A namespace in braces is stripped from the interface name, so "{urn:x}OrderPT"
 			// becomes "OrderPT"; names without "}" are used unchanged.
 			if (interfaceEntity.getShortName().lastIndexOf("}")>=0)
	 			shortName = interfaceEntity.getShortName().substring(
	 						interfaceEntity.getShortName().lastIndexOf("}")+1);
 				else 
 					shortName = interfaceEntity.getShortName();
		  	// The fallback endpoint takes the interface namespace, the deployment version and the
		  	// derived URL, and it is tied to the abstract WSDL artifact rather than a concrete
		  	// one.
		  	endpointEntity = new AbstractEntity(WSDLIntrospector.TYPE_ENDPOINT,
				 	interfaceEntity.getNamespace(),
				 	shortName,
				 	null,
				 	deploymentEntity.getVersion(),
				 	epUrlStr);	
		  	endpointEntity.addHarvesterProperty(HP_DEPLOYMENT_URL, deploymentServerURL);
		  	endpointEntity.addRelationship(wsdlArtifactEntity, REL_ARTIFACT_TO_ASSET, true);

		  	// The service is named after the deployment, and the chain interface to service to
		  	// endpoint lets a later getDependentEndpoints call on the same interface find and
		  	// reuse this endpoint.
		  	AbstractEntity serviceEntity =new AbstractEntity(WSDLIntrospector.TYPE_SERVICE,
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
   	 * Finds the process entity by its asset type among the artifact's children, as added in
   	 * generateArtifactAsset.
   	 */
   	private AbstractEntity getDependentProcess(ArtifactEntity bpelArtifactEntity) throws Exception {
 		return (AbstractEntity) bpelArtifactEntity.getChildEntity(TYPE_BPEL_PROCESS);
   	}

   	private AbstractEntity getDependentDeployment(AbstractEntity bizProcessEntity) throws Exception {
 		return (AbstractEntity) bizProcessEntity.getChildEntity(TYPE_BPEL_DEPLOYMENT);
   	}

   	/**
   	 * Follows only the chain interface to service to endpoint, one level each. Order follows the
   	 * relationship lists, and the result is an empty array when nothing is found.
   	 */
   	private AbstractEntity[] getDependentEndpoints(AbstractEntity interfaceEntity) {
 		ArrayList epList = new ArrayList();
  		List<Relationship> relArray = interfaceEntity.getRelationships();
   		for (Relationship rel : relArray) {
   			if (rel.getRelatedTo().getAssetType().equals(WSDLIntrospector.TYPE_SERVICE)) {
	   			AbstractEntity[] svcEpArray = getDependentEndpointsFromService((AbstractEntity)rel.getRelatedTo());
	   			for (int j = 0; j < svcEpArray.length; j++) {
 	   				epList.add(svcEpArray[j]);
	   			}
    		}
   		}
 		return (AbstractEntity[]) epList.toArray(new AbstractEntity[epList.size()]);
  	}

   	private AbstractEntity[] getDependentEndpointsFromService(AbstractEntity serviceEntity) {
 		ArrayList epList = new ArrayList();
  		List<Relationship> relArray = serviceEntity.getRelationships();
   		for (Relationship rel : relArray) {
   			if (rel.getRelatedTo().getAssetType().equals(WSDLIntrospector.TYPE_ENDPOINT)) {
 	   			epList.add(rel.getRelatedTo());
   			}
    	}
 		return (AbstractEntity[]) epList.toArray(new AbstractEntity[epList.size()]);
  	}
  	
    /**
     * Matches a BPEL partner link to a WSDL role. The partner link type's namespace must equal the
     * WSDL target namespace and its local name a WSDL partnerLinkType name; then the role name is
     * compared. For example, type {urn:a}PLT1 with myRole ROLE1, against a WSDL in urn:a whose
     * PLT1 has role ROLE1, gives ROLE1's port type.
     */
    private TRole.PortType getPortTypeForPartnerLink (TPartnerLink bpelPartnerLink, ArtifactEntity wsdlArtifactEntity,boolean bpelService) {

 		TRole.PortType portType = null;
 		List<TPartnerLinkType> partnerLinks = wsdlArtifactEntity.getPartnerLinks();

// try to find a matching role
 		boolean found = false;
		for (TPartnerLinkType wsdlPartnerLinkType : partnerLinks) {
			// Checked at the top of the loop because the inner break only leaves the role loop;
			// the first matching role wins.
			if (found) {break;}
 			if (bpelPartnerLink.getPartnerLinkType().getNamespaceURI().
 					equals(wsdlArtifactEntity.getNamespace()) )  {
 				logger.debug("Partner link type namespaces matched!");
 				if (bpelPartnerLink.getPartnerLinkType().getLocalPart().
 						equals(wsdlPartnerLinkType.getName())) {
	 				logger.debug("Partner link type names matched!");
	 				String bpelPartnerRole = null;
	 				if (bpelService)
	 				{
	 						// For Service PartnerLink in the BPEL, the MyRole in the PartnerLink specification
	 						// (e.g. bpws:partnerLink name="PL1" bpws:partnerLinkType="tns:PLT1" bpws:myRole="ROLE1" ...)
	 						// in BPEL maps with the WSDL Role in the PartnerLinkType specification of the BPEL
	 					bpelPartnerRole = bpelPartnerLink.getMyRole();
	 					logger.debug("Using MyRole from BPEL partner link: " + bpelPartnerRole);
	 				}
	 				// A service link with no myRole falls back to partnerRole; if both are null,
	 				// no role name can be equal, so nothing matches.
	 				if (!bpelService ||  bpelPartnerRole == null)
	 				{
	 						// For non-Service PartnerLink in the BPEL, the PartnerRole in the PartnerLink 
	 						// specification (e.g. bpws:partnerLink name="PL2" bpws:partnerLinkType="tns:PLT2" 
	 						// bpws:partnerRole="ROLE2" ...) in BPEL maps with the WSDL Role in the 
	 						// PartnerLinkType specification of the BPEL
	 					bpelPartnerRole = bpelPartnerLink.getPartnerRole();
	 					logger.debug("Using PartnerRole from BPEL partner link: " + bpelPartnerRole);
	 				}
					TRole[] wsdlPartnerLinkTypeRoles = wsdlPartnerLinkType.getRoleArray();
					logger.debug("Got " + wsdlPartnerLinkTypeRoles.length + " roles from wsdl");
					for (int j=0; j < wsdlPartnerLinkTypeRoles.length; j++) {
						logger.debug("Matching wsdl partner link role: ["
								+wsdlPartnerLinkTypeRoles[j].getName()
								+"] with role from bpel: ["
								+bpelPartnerRole+"]");
						if (wsdlPartnerLinkTypeRoles[j].getName().equals(bpelPartnerRole)) {
							logger.debug("Role matched! Returning port type: "
									+wsdlPartnerLinkTypeRoles[j].getPortType().getName());
							portType = wsdlPartnerLinkTypeRoles[j].getPortType();
							found = true;
							break;
						}
					}
				}
			}
		}

 		if (portType == null) {
			logger.warn("No matching port type found between BPEL partner link: "
					+bpelPartnerLink.getPartnerLinkType()
					+" and partner links from WSDL: ["
					+wsdlArtifactEntity.getPath()+"] WSDL TNS: ["
					+wsdlArtifactEntity.getNamespace()+"] ArtifactAsset Name: ["
					+wsdlArtifactEntity.getName() + "] ID: ["
					+wsdlArtifactEntity.getId() + "].");
 		}
 		return portType;
 	}


  	/**
  	 * The process entity is always created from the target namespace and process name; the
  	 * deployment child is added only when a deployment server URL is configured.
  	 */
  	private AbstractEntity generateAbstractAsset(TProcess process) throws Exception {

// create the abstract asset for the process
   		AbstractEntity bizProcessEntity = null;
  		try {

  			logger.debug("Creating AbstractAsset.");

   			bizProcessEntity = new AbstractEntity(
					TYPE_BPEL_PROCESS,
					process.getTargetNamespace(),
					process.getName(),
					null,
					null,
					null);

   			if (deploymentServerURL != null) {
	   			AbstractEntity deploymentEntity = generateDeploymentAsset(process);
	   			if (deploymentEntity != null) {
	   				if (deploymentServerURL != null)
	   					deploymentEntity.addHarvesterProperty(HP_DEPLOYMENT_URL, deploymentServerURL);
	   				bizProcessEntity.addRelationship(deploymentEntity, REL_PROCESS_TO_DEPLOYMENT, false);
	   			}
   			}

   		} catch (Exception ex) {
   			logger.error("Failed to generate AbstractAsset due to: "+ ex.getMessage(),ex);
			throw ex;
   		}

  		return bizProcessEntity;
 	}

   	/**
   	 * The deployment shares the namespace and name of the process and carries the deployment
   	 * server URL as its last constructor argument; it is null when no URL is set.
   	 */
   	private AbstractEntity generateDeploymentAsset(TProcess process) throws Exception {
   		AbstractEntity deploymentEntity = null;

  			logger.debug("Creating AbstractAsset.");

 			String procPath = this.deploymentServerURL;
  			if (procPath != null) {
	   			deploymentEntity = new AbstractEntity(
						TYPE_BPEL_DEPLOYMENT,
						process.getTargetNamespace(),
						process.getName(),
						null,
						null,
						procPath);
  			}

   		return deploymentEntity;
 	}
 	
   	/**
   	 * This method returns a Map of BPEL partner link names to set of artifact fingerprints 
   	 * for the corresponding binding WSDLs. A partnerlink could be either myrole or partnerrole. 
   	 * 
   	 */
 	private Map<String, Set<String>> getBindingWsdls(TPartnerLink[] bpelPtLinkArray, URI processDir) throws Exception {
 		Map<String, Set<String>> partnerLinkWsdlMap = new HashMap<String, Set<String>>();

// create the bpel.xml URI
 		String bindingFileName = processDir+"/"+"bpel.xml";
 		URI bindingURI = URI.create(bindingFileName);
 		
 		BpelWsdlBindingVisiter bpelXmlVisiter = null;
 		// If bpel.xml is missing or its visitor cannot be built, the manager's partnerLinkType
 		// index is used instead, and the failure is logged only at debug level.
 		if ( FileUtils.exists(bindingURI) ) {
	 		try {
		 		bpelXmlVisiter = new BpelWsdlBindingVisiter(bindingURI);
	 		} catch (Exception e) {
	 			logger.debug("Unable to find bpel.xml file.  Continuing without one:  "+bindingURI);
	 		}
 		}

 		if (bpelXmlVisiter != null) {
 // Found a bpel.xml file!
 			logger.debug("Now parsing BPEL-WSDL binding file: "+bindingFileName);
 			bpelXmlVisiter.visitRoot();
 			logger.debug("Parsed BPEL-WSDL binding file: "+bindingFileName);
   			// When bpel.xml is used, its partner link names become the map keys and the parsed
   			// partner link array is not consulted.
   			Map <String, String> bpelXmlMap = bpelXmlVisiter.getPartnerLinkWsdlMap();
 			Iterator<String> ptEnum = bpelXmlMap.keySet().iterator();
 			// processPartnerLink advances the iterator itself, so each call consumes exactly one
 			// key, and the loop must call it once per hasNext.
 			while (ptEnum.hasNext()) {
 				processPartnerLink(partnerLinkWsdlMap, bpelXmlMap, ptEnum);
 			}
 		} else {
 // bpel.xml file was not found. So, we need to find the binding WSDLs some other way.
 			logger.debug("Finding binding WSDLs for BPEL partner links.");
   			MetadataManager mtdtMngr = MetadataManager.getInstance();
   			for ( int i = 0 ; i < bpelPtLinkArray.length ; i++ ) {
   				TPartnerLink ptl = bpelPtLinkArray[i];
   				// Partner links without a partnerLinkType, or whose type prints as blank, get no
   				// binding WSDL.
   				if ( ptl.getPartnerLinkType() != null && ptl.getPartnerLinkType().toString().trim().length() > 0) {
   //	First find a WSDL which has partnerlinkType tag
   					List<String> wsdlList = mtdtMngr.getMappedWsdlsByPartnerLink(ptl.getPartnerLinkType());
   					if ( wsdlList != null && wsdlList.size() > 0) {
   //	a WSDL file found, now store it in the map
						Iterator<String> itr = wsdlList.iterator();
						while(itr.hasNext()) {
		   					String wsdlSFID = itr.next();
		   	  				Set<String> wsdlSFIDs = partnerLinkWsdlMap.get(ptl.getName());
		   	  				if (wsdlSFIDs == null) {
		   	  					wsdlSFIDs = new HashSet<String>();
		   	  					partnerLinkWsdlMap.put(ptl.getName(), wsdlSFIDs);
		   	  				}
		   	  				wsdlSFIDs.add(wsdlSFID);
		   				}
   					} else {
   						// no binding WSDL for this partner link; log it and continue
   						String errMsg = "No binding WSDL found for BPEL partner link - Name: ["
   							+ptl.getName() + "] PartnerLinkType: ["
   							+ptl.getPartnerLinkType() + "]. Cannot proceed...";
	  					logger.debug(errMsg);
   					}
   				} else {
// invalid BPEL partner link without a PartnerLinkType; log it and continue
 					String errMsg = "Invalid BPEL. Partner link - Name: ["+ptl.getName()
 								+"] is incomplete. No PartnerLinkType information found for this partner link.";
  						logger.debug(errMsg);
   				}
   			}
 		}
 		return partnerLinkWsdlMap;
 	}

	/**
	 * Consumes one key from the iterator and introspects its WSDL. A URL-form name becomes a URI
	 * directly, and anything else is treated as a file path, with the raw string kept as the
	 * relative path in both cases. Errors go to handleException, so if it returns normally the
	 * caller moves on to the next key.
	 */
	private void processPartnerLink(Map<String, Set<String>> partnerLinkWsdlMap,
			Map<String, String> bpelXmlMap, Iterator<String> ptEnum)
			throws URISyntaxException, MetadataIntrospectionException,
			Exception {
		try {
			String partnerLinkName = ptEnum.next();
			String wsdlFileFullName = bpelXmlMap.get(partnerLinkName);
			logger.debug("Introspecting binding WSDL: ["
					+wsdlFileFullName + "] for PartnerLinkType: ["
					+partnerLinkName + "]."); 

			String relPath = null;
			URI wsdlURI = null;
			if ( FileUtils.isURL(wsdlFileFullName))
			{
				wsdlURI = new URI(wsdlFileFullName);
				relPath = wsdlFileFullName;
			}
			else
			{
				wsdlURI = new File(wsdlFileFullName).toURI();
				relPath = wsdlFileFullName;
			}
			logger.debug("Derived WSDL URI: " + wsdlURI);

			MetadataIntrospector wsdlIntro = getIntrospector(wsdlURI);
			ArtifactEntity wsdlArtifactEntity = (ArtifactEntity)wsdlIntro.introspect(wsdlURI);
			if (wsdlArtifactEntity != null) {
				wsdlArtifactEntity.setRelativePath(relPath);
				Set<String> wsdlSFIDs = partnerLinkWsdlMap.get(partnerLinkName);
				if (wsdlSFIDs == null) {
					wsdlSFIDs = new HashSet<String>();
					partnerLinkWsdlMap.put(partnerLinkName, wsdlSFIDs);
				}
				// The entity ID is stored in the set that generateArtifactAsset later reads back
				// through getArtifactEntity.
				wsdlSFIDs.add(wsdlArtifactEntity.getId());
			} else {
				logger.warn("No entity was generated for artifact with URI: ["
						+wsdlURI+"].");
			}

		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Introspects each transformation file named by the visitor and records it as a manifest entry
	 * and artifact dependency of the BPEL artifact. URL names are relativized against the BPEL
	 * path, while plain file names take the visitor's relative path and a file URI. A null array
	 * adds nothing.
	 */
	private void findOracleExtensionDependencies(String[] depArtifactFileArray,
			BPELExtensionsVisiter bpelVisitor, ArtifactEntity bpelArtifactEntity)
			throws Exception{
		URI transformFileNameURI;
		if(depArtifactFileArray != null){ 
			for(int i=0 ; i < depArtifactFileArray.length ; i++){
				String transformFileURIStr = null;
				String relativeURI = "";
				transformFileNameURI = null;
				if ( FileUtils.isURL(depArtifactFileArray[i]))
				{
					transformFileURIStr = depArtifactFileArray[i];
					relativeURI = StringUtils.relativize(transformFileURIStr,bpelArtifactEntity.getPath());
					transformFileNameURI = new URI(transformFileURIStr); 
				}
				else
				{
					relativeURI = bpelVisitor.getRelativePath(depArtifactFileArray[i]);
					transformFileNameURI = new File(depArtifactFileArray[i]).toURI();
				}
				MetadataManager metadataManager = MetadataManager.getInstance();
				// The introspector is chosen by the manager for this URI, and a null result is
				// only logged so the remaining files are still processed.
				MetadataIntrospector introspector = metadataManager.getMetadataIntrospector(transformFileNameURI);
				ArtifactEntity xslEntity = (ArtifactEntity) introspector.introspect(transformFileNameURI); 			
				if (xslEntity != null) {
					bpelArtifactEntity.addManifestEntry(xslEntity, bpelArtifactEntity.getPath(), transformFileNameURI,relativeURI);
					bpelArtifactEntity.addRelationship(xslEntity, REL_ARTIFACT_TO_ARTIFACT, true);
				} else {
					logger.warn("No entity was generated for artifact with URI: ["
							 +transformFileNameURI+"].");
				}
			}
		}
	}
}
