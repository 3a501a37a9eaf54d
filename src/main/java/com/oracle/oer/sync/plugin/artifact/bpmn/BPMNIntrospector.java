/*
 * Turns a BPMN definitions file, read through the 2010-05-24 model classes, into an artifact
 * entity linked to an abstract business-process entity. When an artifact already exists for the
 * file's XML fingerprint, that cached artifact is reused. introspect normalizes the URI into the
 * inherited introspectURI field; generateArtifactAsset reads that field to fingerprint the file,
 * parse it and register the result with the MetadataManager. Asset and relationship type names are
 * resolved once, at class initialization, through the base class lookups. relateEntities links a
 * WSDL artifact to a BPMN artifact and adds the WSDL to its manifest.
 */
package com.oracle.oer.sync.plugin.artifact.bpmn;

import com.flashline.util.FileUtils;
import com.flashline.util.StringUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;

import java.net.URI;
import java.net.URL;

import org.omg.spec.bpmn.x20100524.model.DefinitionsDocument;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TRootElement;
import org.omg.spec.bpmn.x20100524.model.impl.TProcessImpl;

/**
 * 
 * Generate OER assets for BPMN Artifact.
 */
public class BPMNIntrospector extends MetadataIntrospectorBase {

    public static String TYPE_BPMN_PROCESS = lookupAssetType("businessprocessmn");
    public static String TYPE_BPMN_DEPLOYMENT = lookupAssetType("deployment");

    public static String REL_PROCESS_TO_DEPLOYMENT = lookupRelType("businessprocess.deployment");
    public static String REL_PROCESS_TO_SERVICE_INTF = lookupRelType("businessprocess.entrypoint");
    public static String REL_PROCESS_TO_PARTNER_INTF = lookupRelType("businessprocess.partnerlink");
    public static String REL_DEPLOY_TO_ENTRY_ENDPOINT = lookupRelType("businessprocess.realizedentrypoint");
    public static String REL_DEPLOY_TO_PARTNER_ENDPOINT = lookupRelType("businessprocess.realizedpartnerlink");

    private MetadataLogger logger = MetadataManager.getLogger(BPMNIntrospector.class);
    private String deploymentServerURL;

    public BPMNIntrospector(MetadataIntrospectionConfig config) throws Exception {
    	super(config);
        deploymentServerURL = config.getDeploymentServerURL();
        // The deployment server URL from the configuration is stored with its protocol replaced by
        // "http" through replaceProtocol.
        deploymentServerURL = replaceProtocol(deploymentServerURL, "http");
    	}

    @Override
    public Entity introspect(URI pBPMNURI) throws Exception {
		ArtifactEntity entity = null;
		try {
			// generateArtifactAsset reads introspectURI instead of taking a parameter, so the
			// field must be set first. Exceptions go to handleException, and if that returns
			// normally, the method returns null.
			introspectURI = FileUtils.normalize(pBPMNURI);			
			entity = generateArtifactAsset();
				
		} catch (Exception ex) {
			handleException(ex);
		}
		return entity;

    }
    
    private ArtifactEntity generateArtifactAsset() throws Exception {
		ArtifactEntity lBPMNArtifactEntity = null;
		URL lBPMNURL = null;

		MetadataManager metadataManager = MetadataManager.getInstance();

		// The XML fingerprint keys the cache, so a previously seen file returns its stored entity
		// and is not parsed again.
		String lBPMNSFID = metadataManager.getFingerPrint(introspectURI, ArtifactAlgorithm.XML);
		if (lBPMNSFID == null) {
			String errMsg = "Failed to get fingerprint for artifact with URI: [" + introspectURI + "]";
			logger.error(errMsg);
			throw new MetadataIntrospectionException(errMsg);
		}

		lBPMNArtifactEntity = (ArtifactEntity) metadataManager.getArtifactEntity(lBPMNSFID);

		if (lBPMNArtifactEntity != null) {
			logger.debug("Using existing ArtifactAsset for URI: [" + introspectURI + "] SFID: ["
					+ lBPMNSFID + "] EntityID: [" + lBPMNArtifactEntity.getId() + "] Path: [" + lBPMNArtifactEntity.getPath() + "].");
			return lBPMNArtifactEntity;
		}

		logger.debug("Creating a new ArtifactAsset for URI: [" + introspectURI + "].");
		
		String lProcessName = "";
		String lProcessNameSpace = "";
		
		DefinitionsDocument lDocument = null;
		try {
			lBPMNURL = introspectURI.toURL();
			
			lDocument = DefinitionsDocument.Factory.parse(lBPMNURL);
			
			// Without definitions, the name and the namespace both stay empty strings.
			if (lDocument != null && lDocument.getDefinitions() != null) {
				lProcessNameSpace = lDocument.getDefinitions().getTargetNamespace();
				
				TRootElement[] lRootElements = lDocument.getDefinitions().getRootElementArray();
				// Every process element overwrites the name, so the last one wins, while a null
				// targetNamespace is taken from the first process with a non-null name. For
				// example, no targetNamespace and processes "A" then "B" give namespace "A" and
				// name "B".
				for (TRootElement lRootElement : lRootElements) {
					if (lRootElement instanceof TProcess) {
						TProcessImpl lProcessImpl = (TProcessImpl)lRootElement;
						if (lProcessNameSpace == null) {
							lProcessNameSpace = lProcessImpl.getName();
						}
						
						lProcessName = lProcessImpl.getName();
					}
				}											
			}
			
			lBPMNArtifactEntity = new ArtifactEntity(getArtifactType(), lBPMNSFID, lProcessNameSpace, introspectURI
				.toString(), null, null, ArtifactAlgorithm.XML);

		} catch (Exception ex) {
			logger.error("Failed to generate ArtifactAsset due to: " + ex.getMessage(), ex);
			// Parse or construction failures are logged and rethrown, so nothing is cached for
			// this fingerprint.
			throw ex;
		}

		AbstractEntity bizProcessEntity = generateAbstractAsset(lProcessName, lProcessNameSpace);
		// The artifact is linked to the process entity and stored under its fingerprint only when
		// that entity exists, so later calls can reuse it.
		if (bizProcessEntity != null) {
			lBPMNArtifactEntity.addRelationship(bizProcessEntity, REL_ARTIFACT_TO_ASSET, false);
						
			metadataManager.putArtifactEntity(lBPMNSFID, lBPMNArtifactEntity);
			
			logger.debug("Added ArtifactAsset for URI: [" + introspectURI + "] SFID: [" + lBPMNSFID + "] EntityID: [" 
					+ lBPMNArtifactEntity.getId() + "] Path: [" + lBPMNArtifactEntity.getPath() + "] to MetadataManager."); 
		}
		
		return lBPMNArtifactEntity;
	}

    private AbstractEntity generateAbstractAsset(String pName, String pNameSpace) throws Exception {
	
		AbstractEntity bizProcessEntity = null;
		try {
			logger.debug("Creating AbstractAsset."); 
			// Built from the namespace and process name found in the file; either may be an empty
			// string when the document had no definitions.
			bizProcessEntity = new AbstractEntity(TYPE_BPMN_PROCESS, pNameSpace, pName, null, null, null);
	
		} catch (Exception ex) {
			logger.error("Failed to generate AbstractAsset due to: " + ex.getMessage(), ex);
			throw ex;
		}

		return bizProcessEntity;
	}
	

    
    
    
	/**
	 * Relates the BPMN artifact to the given WSDL artifact and adds the WSDL
	 * to the BPMN artifact's manifest.
	 */
	private void relateEntities(ArtifactEntity pBPMNArtifactEntity,
			ArtifactEntity wsdlArtifactEntity, boolean pBPMNService) throws Exception {


		// The artifact must already have a child entity of the process type, since the deployment
		// lookup is made on the returned process.
		AbstractEntity bizProcessEntity = getDependentProcess(pBPMNArtifactEntity);
		AbstractEntity deploymentEntity = getDependentDeployment(bizProcessEntity);
		
		String processToInterfaceRelation = null;
		String deploymentToEndpointRelation = null;
		// When pBPMNService is true, the entry-point relations are chosen; when it is false, the
		// partner-link relations are chosen.
		if (pBPMNService) {
			processToInterfaceRelation = REL_PROCESS_TO_SERVICE_INTF;
			deploymentToEndpointRelation = REL_DEPLOY_TO_ENTRY_ENDPOINT;
		} else {
			processToInterfaceRelation = REL_PROCESS_TO_PARTNER_INTF;
			deploymentToEndpointRelation = REL_DEPLOY_TO_PARTNER_ENDPOINT;
		}
		

		
		pBPMNArtifactEntity.addRelationship(wsdlArtifactEntity,
				REL_ARTIFACT_TO_ARTIFACT, true);


		// The manifest entry records the WSDL path, its URI and the StringUtils.relativize result
		// of the two paths. new URI throws URISyntaxException when the WSDL path is not a valid
		// URI.
		String relativePath = StringUtils.relativize(wsdlArtifactEntity.getPath(), pBPMNArtifactEntity.getPath());
		pBPMNArtifactEntity.addManifestEntry(wsdlArtifactEntity, pBPMNArtifactEntity.getPath(),
				new URI(wsdlArtifactEntity.getPath()), relativePath);

		

	}
	
	private AbstractEntity getDependentProcess(ArtifactEntity pBPMNArtifactEntity) throws Exception {
		return (AbstractEntity)pBPMNArtifactEntity.getChildEntity(BPMNIntrospector.TYPE_BPMN_PROCESS);
	}
	
	private AbstractEntity getDependentDeployment(AbstractEntity bizProcessEntity) throws Exception {
		return (AbstractEntity)bizProcessEntity.getChildEntity(BPMNIntrospector.TYPE_BPMN_DEPLOYMENT);
	}

}
