package com.oracle.oer.sync.framework.impl;

import com.flashline.registry.openapi.entity.Asset;
import com.flashline.util.FileUtils;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataIntrospectionRuntimeException;
import com.oracle.oer.sync.framework.MetadataIntrospector;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.oer.client.component.attributes.Attribute;
import com.oracle.oer.sync.plugin.artifact.wspolicy.WSPolicyIntrospector;
import com.oracle.oer.sync.plugin.writer.oer.OERWriter;
import com.oracle.oer.sync.plugins.Plugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

public abstract class MetadataIntrospectorBase implements
		MetadataIntrospector {

	private MetadataLogger logger = MetadataManager.getLogger(
			MetadataIntrospectorBase.class);

	/**
	 * @uml.property  name="introspectURI"
	 */
	protected URI introspectURI;

	/**
	 * @uml.property  name="config"
	 */
	protected MetadataIntrospectionConfig config = null;

	public static String TYPE_COMPOSITE_ENDPOINT_REFERENCE; 	// Must be initialized in the static block below.
	public static String REL_COMPOSITEENDPOINTREFERENCE_TO_ENDPOINT;   	// Must be initialized in the static block below.
	public static String TYPE_COMPOSITE_REFERENCE; 	// Must be initialized in the static block below.
	public static String REL_COMPOSITEREFERENCE_TO_SERVICE;   	// Must be initialized in the static block below.

	public static final String CD_ENDPOINT_URI = "endpoint-uri";
	public static final String CD_PORT_QNAME = "port-qname";


	public static final String HP_ENDPOINT_URI = "Endpoint URI";
	public static final String HP_PORT_QNAME = "Port QName";
	public static final String HP_SERVICE_TYPE = "Service Type";

	public static final String CD_SERVICE_TYPE = "service-type";
	public static final String HP_INTERFACE_TYPE = "Interface Type";
	public static final String HP_TRANSPORT_TYPE = "Transport Type";
	public static final String HP_DEPLOYMENT_URL = "Deployment URL";
	public static final String CD_SERVICE_KEY = "uddi/service-key";

	public static final String HP_RUNTIME_POLICY = "Runtime Policies";
	public static final String HP_RUNTIME_POLICY_VALUE = "Yes";

    /**
     * These initializers run in textual order before the static block below, during class
     * initialization. A failing lookup throws a runtime exception, so this class cannot be loaded
     * at all.
     */
    public static String REL_ARTIFACT_TO_ASSET = lookupRelType("nonartifact.artifact");
    public static String REL_ARTIFACT_TO_ARTIFACT = lookupRelType("artifact.artifact");

    public static String TYPE_INTERFACE;
    public static String TYPE_SERVICE;
    public static String TYPE_ENDPOINT;
    public static String REL_INTERFACE_TO_SERVICE = lookupRelType("interface.service");
    public static String REL_SERVICE_TO_ENDPOINT = lookupRelType("service.endpoint");

    public static final String HP_INTNAME = "intname";

    public static final String HP_SCA_NAME = "SCA Name";
    public static final String HP_EJB_VERSION = "EJB Version";
    public static final String HP_SCOPE = "Scope";

    public static final String SCOPE_LOCAL = "local";
    public static final String SCOPE_GLOBAL = "global";

	/**
	 * Same value as CD_SERVICE_KEY.
	 */
	public static final String WRITABLE_SERVICE_KEY_CUSTOM_DATA_FIELD_NAME = CD_SERVICE_KEY;

	/**
	 *  Initialize static variables
	 */
	static {

		REL_COMPOSITEENDPOINTREFERENCE_TO_ENDPOINT 		= lookupRelType("compositeEndpointReference.endpoint");
		REL_COMPOSITEREFERENCE_TO_SERVICE 		        = lookupRelType("compositeReference.service");

		TYPE_INTERFACE 					= lookupAssetType("interface");
		TYPE_SERVICE 					= lookupAssetType("service");
		TYPE_ENDPOINT 					= lookupAssetType("endpoint");

		TYPE_COMPOSITE_ENDPOINT_REFERENCE = lookupAssetType("compositeEndpointReference");
		TYPE_COMPOSITE_REFERENCE 		= lookupAssetType("compositeReference");

	}

	/**
	 * Constructor for the introspector
	 *
	 * @param config The config to use for this session.
	 */
	public MetadataIntrospectorBase(MetadataIntrospectionConfig config)
	throws MetadataIntrospectionException {
		// handleException and getPlugin dereference config, so a null config fails there, not
		// here.
		this.config = config;
	}

	/**
	 * Look up the asset type name for the configured asset type UUID.
	 *
	 */

	protected static String lookupAssetType(String typeProp) {

		// Lookup and initialize any asset type names.

		try {

			MetadataManager metadataManager = MetadataManager.getInstance();

			Properties typesProperties = metadataManager.getConfigManager().getTypesProperties();

			// A missing property leaves typeUUID null, and that null is still passed to
			// putAssetType.
			String typeUUID = typesProperties.getProperty("cmee.introspector." + typeProp + ".assettype.uuid");

			return metadataManager.putAssetType(typeUUID);

		} catch(Exception e) {

			// The cause is kept here but not in lookupRelType's exception.
			throw new MetadataIntrospectionRuntimeException("Error: Unable to lookup asset type :" + typeProp, e);

		}

	}

	/**
	 * Look up the configured relationship type name.
	 *
	 */
	protected static String lookupRelType(String typeProp) {

		// Lookup any relationship type names.

		try {

			MetadataManager metadataManager = MetadataManager.getInstance();

			Properties typesProperties = metadataManager.getConfigManager().getTypesProperties();

			// Properties.getProperty returns null for a missing key, so an unconfigured
			// relationship type yields null rather than an error.
			return typesProperties.getProperty("cmee.introspector." + typeProp + ".relationship");

		} catch(Exception e) {

			throw new MetadataIntrospectionRuntimeException("Error: Unable to lookup relationship type :" + typeProp);

		}

	}

	/*
	 * This method will do a recursive lookup in the class hierarchy
	 * until it finds a configured plugin to return.
	 *
	 */

	public Plugin getPlugin() {

		// walk up the class hierarchy until we find
		// an introspector for which there is a plugin
		Class theClass = this.getClass();
		Plugin result = null;

		// Checks the concrete class first, then each superclass. The result is null if no class up
		// to Object has a configured plugin.
		while((result == null) && (theClass != null)) {

			result = this.config.getPlugin(theClass);
			theClass = theClass.getSuperclass();

		}

		return result;
	}

	/*
	 * This helper method will return an Artifact Entity
	 * Type based on the configured plugin.
	 *
	 */

	public String getArtifactType() {
		// Throws NullPointerException when getPlugin finds no plugin.
		return this.getPlugin().getAssetType();
	}

	/*
	 * This helper static method will return an Artifact Entity
	 * Type based on the configured namespace or extension
	 *
	 */
	public static String getArtifactType(String namespaceOrExtension)
	throws MetadataIntrospectionException {

		MetadataManager manager = MetadataManager.getInstance();
		return manager.getConfigManager().getPlugin(namespaceOrExtension).getAssetType();

	}

	/**
	 * Resolve the URI using the provided base URI if available.
	 * Otherwise just parse the URI as an absolute URI.  If the
	 * base URI contains nested protocols, only the part before
	 * the last nested protocol is used as the base.
	 *
	 * @param relativeURI File path or relative URI.
	 * @param parentURI Base URI to resolve against.
	 * @return URI
	 */

	protected static URI resolveURI(String relativeURI, URI parentURI)
	throws Exception {

		if (parentURI != null) {

			String parentURIString = parentURI.toString();

			if (!FileUtils.isLocalURL(parentURIString)) {

				// handle the case where the base URI is already an
				// absolute URI, but we're trying to use the base URI
				// to resolve a relative URI which itself appears to
				// be an absolute URI.

				// search to see if the relative URI appears to be
				// an absolute URI
				int relativeURIIndex = relativeURI.indexOf(":/");

				// check that it appears that the base URI is
				// an absolute URI
				int parentURIFirstIndex = parentURIString.indexOf(":/");
				int parentURILastIndex = parentURIString.lastIndexOf(":/");

				if ((relativeURIIndex >= 0) &&
						(parentURIFirstIndex != parentURILastIndex)) {

					// base URI has lots of protocols in it
					// just pull out the piece we want

					// get everything before the last ":/" found
					String badPrefix = parentURIString.substring(0, parentURILastIndex);

					// get the last index of the "/" character for the
					// the bad URI
					int badPrefixIndex = badPrefix.lastIndexOf("/");

					// substring into the good URI
					String goodPrefix = parentURIString.substring(0, badPrefixIndex+1);

					// save the URI as the good prefix
					parentURI = new URI(goodPrefix);

				}

			}
		}

		return FileUtils.resolveURI(relativeURI, parentURI);
	}

	/**
	 * Handle an exception.  The exception is always logged.  If the
	 * config does not support partial introspection results, it will
	 * also be re-thrown.
	 *
	 * @param ex Exception encountered during introspection.
	 */
	protected void handleException(Exception ex) throws Exception {

		// Only the message is logged, not the stack trace. With partial introspection enabled the
		// exception is swallowed and introspection continues.
		logger.error("Introspection error due to: " + ex.getMessage());

		if (!config.supportPartialIntrospection()) {
			throw ex;
		}
	}

	/**
	 * Given a fingerprint, find the corresponding existing artifact
	 * entity.  If none is found, null is returned.
	 *
	 * @param uri URI of the artifact to look for.
	 * @param sfid Fingerprint of the artifact.
	 * @return Artifact entity representing the artifact at the URI.
	 */

	protected Entity findArtifact(URI uri, String sfid)
	throws MetadataIntrospectionException, Exception {

		// Without a fingerprint no lookup is possible; log and continue.
		if (sfid == null) {
			// A null return means both "no fingerprint" and "no existing artifact". Either way the
			// caller is left to create a new entity.
			logger.debug("Failed to get fingerprint for artifact with URI: [" + uri + "]");
			return null;
		}

		MetadataManager metadataManager = MetadataManager.getInstance();

		Entity artifactEntity = metadataManager.getArtifactEntity(sfid);

		if (artifactEntity != null) {

			String path = null;

			if (artifactEntity instanceof ArtifactEntity) {
				path = ((ArtifactEntity)artifactEntity).getPath();

			}

			logger.debug("Using existing ArtifactEntity for URI: [" + uri +
					"] SFID: [" + sfid +
					"] EntityID: [" + artifactEntity.getId() +
					"] Path: [" + path + "].");

			return artifactEntity;
		} else {
			logger.debug("Creating a new ArtifactEntity for URI: [" +
					uri + "].");
		}

		return null;
	}

	/**
	 * Locate metadata introspector for specified URI.
	 *
	 * @param fileURI File URI to find a metadata introspector for
	 * @return Metadata introspector
	 */
	protected MetadataIntrospector getIntrospector(URI fileURI)
	throws MetadataIntrospectionException {

		return MetadataManager.getInstance().getMetadataIntrospector(fileURI);

	}

	/**
	 * Reconstruct the full file or URL path to the artifact using this
	 * artifact's path and introspect it.  The return entity is directly
	 * returned.
	 *
	 * @param location Relative file or URL of an artifact.
	 */

	protected Entity subIntrospect(String location) throws Exception {

		// introspectURI may be null; resolveURI then does no trimming and passes a null base on to
		// FileUtils.
		URI implURI = resolveURI(location, introspectURI);

		MetadataIntrospector introspector = getIntrospector(implURI);

		if (introspector == null) {

			logger.debug("No introspector found for " + location);
			return null;

		}

		// The URI is passed through FileUtils.convertURL before introspection. setRelativePath
		// keeps the caller's original location string, not this converted form.
		URL lUrl = FileUtils.convertURL(implURI.toURL());
		implURI = lUrl.toURI();

		Entity result = introspector.introspect(implURI);

		if ((result != null) && (result instanceof ArtifactEntity)) {

			((ArtifactEntity)result).setRelativePath(location);

		}

		return result;
	}

	/**
	 * Reconstruct wire the deployment URI to the existing composite deployments.
	 *
	 * @param endpointEntity
	 * @param serviceEntity
	 * @param deploymentURI
	 */

	public static void wireExistingCompositeDeploymentReferences(AbstractEntity endpointEntity, AbstractEntity serviceEntity, String deploymentURI, OERWriter writer) throws Exception {

		// If any of the three arguments is null, nothing is queried or wired.
		if (endpointEntity != null && serviceEntity != null && deploymentURI != null) {

			// For namespace "urn:x", service "S" and endpoint "P", this builds
			// "urn:x#wsdl.endpoint(S/P)".
			String scaName = endpointEntity.getNamespace() + "#wsdl.endpoint(" + serviceEntity.getShortName() + "/" + endpointEntity.getShortName() + ")";
			Map<AbstractEntity, Asset> targetMap = writer.assetQueryByHarvesterProp(scaName, deploymentURI, TYPE_COMPOSITE_ENDPOINT_REFERENCE, HP_SCA_NAME);

			for(Map.Entry<AbstractEntity,Asset> entry: targetMap.entrySet()){
				AbstractEntity target = entry.getKey();

				endpointEntity.addRelationship(target, REL_COMPOSITEENDPOINTREFERENCE_TO_ENDPOINT, true);
			}

		}

	}

	/**
	 * Reconstruct wire the interface to the existing composite references.
	 *
	 * @param serviceEntity
	 * @param interfaceEntity
	 */

	public static void wireExistingCompositeReferences(AbstractEntity serviceEntity, AbstractEntity interfaceEntity, OERWriter writer) throws Exception {

		// Unlike the endpoint variant, this has no null check. It queries with a null deployment
		// URI, so matches are not limited to one deployment.
		String scaName = interfaceEntity.getNamespace() + "#wsdl.interface(" + interfaceEntity.getShortName() + ")";
		Map<AbstractEntity, Asset> targetMap = writer.assetQueryByHarvesterProp(scaName, null, TYPE_COMPOSITE_REFERENCE, HP_SCA_NAME);

		for(Map.Entry<AbstractEntity,Asset> entry: targetMap.entrySet()){
			AbstractEntity target = entry.getKey();

			serviceEntity.addRelationship(target, REL_COMPOSITEREFERENCE_TO_SERVICE, true);
		}

	}

	/**
	 * Reconstruct the full file or URL path to the related artifact using this
	 * artifact's path and introspect it.  If the resulting entity is another
	 * ArtifactEntity, then generate a relationship between the artifacts.  This
	 * method also adds the related artifact path to the manifest file.
	 *
	 * @param relativeURI Relative file or URL of an artifact.
	 */

	protected Entity relateSubArtifact(ArtifactEntity artifactEntity, String relativeURI)
	throws Exception {
		return relateSubArtifact(artifactEntity, relativeURI, REL_ARTIFACT_TO_ARTIFACT);
	}

	/**
	 * Reconstruct the full file or URL path to the related artifact using this
	 * artifact's path and introspect it.  A relationship with the given type is
	 * created to the resulting entity.  If it is another ArtifactEntity, this
	 * method also adds the related artifact path to the manifest file.
	 *
	 * @param relativeURI Relative file or URL of an artifact.
	 */

	protected Entity relateSubArtifact(ArtifactEntity artifactEntity,
			String relativeURI,
			String relationshipType)
	throws Exception {

		// A null relativeURI, or one that no introspector handles, returns null and adds no
		// relationship.
		if (relativeURI != null) {

			Entity entity = subIntrospect(relativeURI);

			if (entity != null) {

				artifactEntity.addRelationship(entity, relationshipType, true);

				if (entity instanceof ArtifactEntity) {

					// Resolved again against the same base, so the manifest records the URI before
					// FileUtils.convertURL is applied.
					URI absoluteURI = resolveURI(relativeURI, introspectURI);

					artifactEntity.addManifestEntry((ArtifactEntity)entity, artifactEntity.getPath(), absoluteURI, relativeURI);

				}

			}

			return entity;

		}

		return null;

	}


	/**
	 * Create a relationship from one entity to another entity with relationship
	 * type REL_ARTIFACT_TO_ARTIFACT.
	 *
	 * @see #relateSubArtifact(ArtifactEntity, ArtifactEntity, String)
	 */
	protected void relateSubArtifact(ArtifactEntity parentArtifact, ArtifactEntity childArtifact)
	throws Exception {
		relateSubArtifact(parentArtifact, childArtifact, REL_ARTIFACT_TO_ARTIFACT);
	}
	/**
	 * Create a relationship from one entity to another entity with the
	 * designated relationship type and add the child to the parent's manifest.
	 */
	protected void relateSubArtifact(ArtifactEntity parentArtifact,
			ArtifactEntity childArtifact, String relType)
	throws Exception {
		parentArtifact.addRelationship(childArtifact, relType, true);

		// childArtifact.getPath() must parse as a URI; otherwise URISyntaxException is thrown
		// after the relationship has already been added.
		parentArtifact.addManifestEntry(childArtifact, parentArtifact.getPath(), new URI(childArtifact.getPath()), childArtifact.getRelativePath());
	}

	/**
	 * Replace the protocol (scheme) of a URI with the given protocol.
	 * If the string has no host, "http://" is prepended before parsing.
	 *
	 * @param uriString URI to be modified
	 * @param newProtocol New protocol to set for the URI
	 * @return The updated URI with the new protocol
	 */
	public static String replaceProtocol(
			String uriString, String newProtocol)
	throws URISyntaxException {

		if (uriString == null) {
			return null;
		}

		URI uri = null;
		boolean valid = false;

		try {
			uri = new URI(uriString);
			valid = (uri.getHost() != null);
			// The URI class is lenient in determining the validity of a URI.
			// Without the above check the code below will not throw an
			// execption if the uriString = "https://"
		} catch(Exception e) {
		}
		if (uri == null || !valid) {
			// If this second parse fails, the URISyntaxException reaches the caller.
			uri = new URI("http://" + uriString);
		}

		// Only the scheme is replaced; user info, host, port, path, query and fragment are kept
		// from the parsed URI.
		URI newURI = new URI(
				newProtocol,
				uri.getUserInfo(),
				uri.getHost(),
				uri.getPort(),
				uri.getPath(),
				uri.getQuery(),
				uri.getFragment());

		return newURI.toString();
	}

	/**
	 * Utility method used to set the 'Scope' harvester property
	 * on the specified entity.  An existing scope is updated only
	 * if it is not already "global".  The change is also propagated
	 * to related artifact entities.
	 *
	 * @param entity Entity on which to set the local property
	 * @param local Flag to determine if entity is local
	 */

	public static void setLocal(Entity entity, boolean local) {

		if (entity == null) {
			return;
		}

		String value = SCOPE_LOCAL;
		if (!local) {
			value = SCOPE_GLOBAL;
		}

		boolean changed = false;

		Attribute scopeAttr = entity.getHarvesterProperty(HP_SCOPE);
		if (scopeAttr != null) {
			Object oldValue = scopeAttr.getValue();
			// "global" is sticky: an existing global scope is never turned back to local.
			// Recursion happens only when the value actually changes, which also ends the walk
			// when related entities point back to one another.
			if (!SCOPE_GLOBAL.equals(oldValue) && !value.equals(oldValue)) {
				scopeAttr.setValue(value);
				changed = true;
			}
		} else {
			entity.addHarvesterProperty(HP_SCOPE, value);
			changed = true;
		}


		if (changed) {

			// Update children entities if they're artifacts
			for (Entity childArtifact : entity.getRelatedEntities(REL_ARTIFACT_TO_ASSET)) {
				setLocal(childArtifact, local);
			}

			for (Entity childArtifact : entity.getRelatedEntities(REL_ARTIFACT_TO_ARTIFACT)) {
				setLocal(childArtifact, local);
			}

			for (Entity childArtifact : entity.getRelatedEntities(WSPolicyIntrospector.REL_POLICY_TO_ARTIFACT)) {
				setLocal(childArtifact, local);
			}

		}

	}

}
