/*
 * Parses a JCA adapter configuration XML document into an artifact entity, with one adapter
 * configuration entity for each endpoint activation and each endpoint interaction it declares.
 * introspect normalizes the URI and passes it to process. process fingerprints the XML and returns
 * any artifact already known under that fingerprint; otherwise it parses the document, builds the
 * children, relates the WSDL and registers the new artifact with MetadataManager. The connection
 * factory location and the connection spec properties form one service attribute map that every
 * operation receives. Each operation's own spec properties, minus those whose names start with
 * "UI", become its operation attributes.
 */
package com.oracle.oer.sync.plugin.artifact.jca;

import com.flashline.util.FileUtils;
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
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.integration.platform.blocks.adapter.fw.metadata.ActivationSpecType;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigType;
import oracle.integration.platform.blocks.adapter.fw.metadata.ConnectionFactoryType;
import oracle.integration.platform.blocks.adapter.fw.metadata.ConnectionSpecType;
import oracle.integration.platform.blocks.adapter.fw.metadata.EndpointActivationType;
import oracle.integration.platform.blocks.adapter.fw.metadata.EndpointInteractionType;
import oracle.integration.platform.blocks.adapter.fw.metadata.InteractionSpecType;
import oracle.integration.platform.blocks.adapter.fw.metadata.PropertyType;

public class JCAIntrospector extends MetadataIntrospectorBase {
	
	/**
	 * Builds each adapter configuration entity through createJCAAdapter, using the introspection
	 * config.
	 */
	private AdapterHelper helper = new AdapterHelper(config);
	private MetadataLogger logger = MetadataManager.getLogger(JCAIntrospector.class);	
	
	/**
	 * Asset type names are resolved once, when the class loads, through the inherited
	 * lookupAssetType; the remaining types are set in the static block below.
	 */
	public static String TYPE_ADAPTER_CONFIGURATION = lookupAssetType("adapterconfig");
	public static String TYPE_ADAPTER;
	public static String TYPE_APPLICATION;
	public static String TYPE_APPLICATION_DEPLOYMENT;
	
	public static String REL_SERVICE_TO_ADAPTER;
	public static String REL_SERVICE_TO_ADAPTER_TYPE;
	public static String REL_SERVICE_TO_APPLICATION;
	public static String REL_SERVICE_TO_APPLICATION_DEPLOYMENT;
	public static String REL_ADAPTER_TO_APPLICATION;
	public static String REL_ADAPTER_CONFIGURATION_TO_APPLICATION_DEPLOYMENT;
	
	public static final String HP_OPERATION = "Operation";
	
    static {
    	TYPE_ADAPTER = lookupAssetType("adapter");
        TYPE_APPLICATION = lookupAssetType("application");
        TYPE_APPLICATION_DEPLOYMENT = lookupAssetType("applicationDeployment");
        
        // Relationship type names are resolved from these keys, also once per class load.
        REL_SERVICE_TO_ADAPTER = lookupRelType("service.adapterconfig");
        REL_SERVICE_TO_ADAPTER_TYPE = lookupRelType("adapterconfig.adapter");
        REL_SERVICE_TO_APPLICATION = lookupRelType("service.aplication");
        REL_SERVICE_TO_APPLICATION_DEPLOYMENT = lookupRelType("application.deployment");
        REL_ADAPTER_TO_APPLICATION = lookupRelType("adapter.application");
        REL_ADAPTER_CONFIGURATION_TO_APPLICATION_DEPLOYMENT = lookupRelType("adapterconfig.application.deployment");
    }
	
    // Constructor
    public JCAIntrospector(MetadataIntrospectionConfig config) throws Exception {
        // All configuration handling is done by the base class.
        super(config);
    } //JCAIntrospector()
       
    /**
     * Create ArtifactEntity and the adapter configuration entities for its operations.
     */
    public Entity introspect(URI uri) throws Exception {
    	logger.debug("Introspecting JCA URI: " + uri);
    	
    	try {
    		// The normalized URI is kept in the inherited introspectURI field rather than a local
    		// variable.
    		introspectURI = FileUtils.normalize(uri);
    		return process(introspectURI);
    	} catch (Exception ex) {
    		// Any failure, including a parse error, goes to handleException, and then null is
    		// returned, so callers must cope with a null entity.
    		handleException(ex);
    		return null;
    	}
    } //introspect()

    
    private ArtifactEntity process(URI uri) throws Exception {
    	MetadataManager metadataManager = MetadataManager.getInstance();
    	// The same XML fingerprint is both the lookup key and the registry key, so introspecting
    	// an unchanged document again returns the registered artifact without reparsing it.
    	String sfid = metadataManager.getFingerPrint(uri, ArtifactAlgorithm.XML);
    	ArtifactEntity artifactEntity = (ArtifactEntity) findArtifact(uri, sfid);
    	if (artifactEntity != null) {
    		return artifactEntity;
    	} //if
    	
    	// The URL passes through FileUtils.convertURL before the XMLBeans factory parses it.
    	URL lUrl = FileUtils.convertURL(uri.toURL());
    	// Construct doc
    	AdapterConfigDocument doc = 
    			AdapterConfigDocument.Factory.parse(lUrl);   	
    	AdapterConfigType adapterConfig = doc.getAdapterConfig();

    	// Create core Adapter ArtifactEntity
    	artifactEntity = new ArtifactEntity(getArtifactType(), sfid, null,
                uri.toString(),null, null,ArtifactAlgorithm.XML);
    	    	
    	// Child entities are created and related before the artifact is registered, so the
    	// registry never holds an artifact without them.
    	generateAdapterConfigurationEntities(artifactEntity, adapterConfig);
    	
    	String wsdlLocation = adapterConfig.getWsdlLocation();   	
    	// Links the WSDL named by the document's wsdlLocation as a sub-artifact.
    	relateSubArtifact(artifactEntity, wsdlLocation);    	
    	    	     
    	// Add/register to MetadataManager ...
        metadataManager.putArtifactEntity(sfid, artifactEntity);
        // The log line reports the fingerprint and the entity id under which the artifact was
        // stored.
        logger.debug(
        		"Added ArtifactEntity for URI: [" + uri + "] " +
        		"SFID: [" + sfid + "] EntityID: [" + artifactEntity.getId() + "] Path: [" + artifactEntity.getPath() + "] " +
        		"to MetadataManager.");
        
    	return artifactEntity;
    } // process()  
    
    
    /**
     * Set Connection Properties : (1) location, (2) cs.AdapterName.
     * 
     */
	private void generateAdapterConfigurationEntities(ArtifactEntity artifactEntity,
    												  AdapterConfigType adapterConfig) throws Exception {
    	// The configuration name is shared by the entities of every operation in this document.
    	String adapterConfigName = adapterConfig.getName();
    	
    	// [1] Get connection factory properties ...
    	ConnectionFactoryType connectionFactory = adapterConfig.getConnectionFactory();
    	// Insertion order is kept, so "location" comes first; because the connection properties
    	// are added afterwards with putAll, a connection property named "location" would replace
    	// the factory location.
    	Map<String, String> serviceAttributes = new LinkedHashMap<String, String>();
    	serviceAttributes.put("location", connectionFactory.getLocation());

    	// Stays null when the connection factory has no connection spec, and is passed on as null.
    	String csAdapterName = null;
    	ConnectionSpecType connectionSpec = connectionFactory.getConnectionSpec();
    	if (connectionSpec != null) {
	    	Map<String, String> connectionProps = convertProperties(connectionSpec.getPropertyArray());
	    	serviceAttributes.putAll(connectionProps);
	    	// Get csAdapterName for later use
	    	csAdapterName = connectionProps.get("cs.AdapterName");
    	} 
    	
    	// [2] Generate operation related ActivationSpecs
    	for (EndpointActivationType endpointActivation : adapterConfig.getEndpointActivationArray()) {
    		// Get type 
    		ActivationSpecType activationSpec = endpointActivation.getActivationSpec();
    		// The activation spec class name is passed to the helper as the adapter's JCA spec
    		// type.
    		String adapterJCASpec = activationSpec.getClassName();
    		
    		// Get operation properties
    		Map<String, String> opAttributes = convertProperties(activationSpec.getPropertyArray());
    		
    		// Get operation name
    		String opName = endpointActivation.getOperation();
    		
    		// The same serviceAttributes map instance goes to every operation, while opAttributes
    		// is a fresh map for each one.
    		createAdapterConfig(artifactEntity, adapterJCASpec, csAdapterName, adapterConfigName,
    				            opName,opAttributes, serviceAttributes);
    	} //for
    	
    	// [3] Generate operation related InteractionSpecs
    	for (EndpointInteractionType endpointInteraction : adapterConfig.getEndpointInteractionArray()) {
    		// Get type 
    		InteractionSpecType interactionSpec = endpointInteraction.getInteractionSpec();
    		// Interactions are handled exactly like activations but after them, so activation
    		// entities are created first.
    		String adapterJCASpec = interactionSpec.getClassName();
    		
    		// Get operation properties
    		Map<String, String> opAttributes = convertProperties(interactionSpec.getPropertyArray());
    		
    		// Get operation name
    		String opName = endpointInteraction.getOperation();    		
    		
    		// Each interaction is turned into its own adapter configuration entity, just as each
    		// activation was.
    		createAdapterConfig(artifactEntity, adapterJCASpec, csAdapterName, adapterConfigName, 
    				            opName, opAttributes, serviceAttributes);
    	} //for
    } //generateAdapterConfigurationEntities() 
    
    
    private AbstractEntity createAdapterConfig(ArtifactEntity artifactEntity,									    
    		                                   String adapterJCASpec, 
    										   String csAdapterName,
    										   String adapterConfigName,
    										   String opName,
    										   Map<String, String> opAttributes,
											   Map<String, String> serviceAttributes)
			throws Exception, MetadataIntrospectionException {
    	// Holds the entity the helper builds, which is also returned to the caller.
    	AbstractEntity adapterConfigEntity = null;    	
    	// The second argument is always null from this class.
    	adapterConfigEntity =   
    		   	helper.createJCAAdapter(adapterJCASpec, null, csAdapterName,
    	    									       adapterConfigName,
    	    							               opName, opAttributes,
   		    							               serviceAttributes);    
    	// Add relationship
    	artifactEntity.addRelationship(adapterConfigEntity,
    								   REL_ARTIFACT_TO_ASSET, 
    		                           false);
    	
    	// Relate the TopLink mappings artifact, if any
    	String topLinkMappingsURL = opAttributes.get("MappingsMetaDataURL");
    	// The TopLink mappings file is found through the "MappingsMetaDataURL" operation property;
    	// when that property is absent, a null location is passed on.
    	relateSubArtifact(artifactEntity, topLinkMappingsURL);
    	
    	// Callers inside this class ignore the returned entity, since it is already related to the
    	// artifact.
    	return adapterConfigEntity;
    } //createAdapterConfig()
    
        
    // Convert property array to a map, skipping UI properties
    private Map<String, String> convertProperties(PropertyType[] properties) {
		// A LinkedHashMap keeps document order; when a name repeats, the later value replaces the
		// earlier one.
		Map<String, String> opAttributes = new LinkedHashMap<String, String>();
		String name;
		
		for (PropertyType property : properties) {
			name = property.getName(); 
			// The test is case-sensitive: for example "UIConnectionName" is skipped while
			// "DestinationName" and "uiMode" are kept.
			if(!name.startsWith("UI")) {
				opAttributes.put(name, property.getValue());
			}
		} //for

		// An empty property array gives an empty map.
		return opAttributes;    	
	} //convertProperties()
	
    
}
