/*
 * Turns a JAR URI into an artifact entity keyed by its fingerprint. introspect normalizes the URI
 * and hands it to process. process asks the shared MetadataManager for a fingerprint under the
 * default algorithm. If an entity is already stored under that fingerprint it is returned;
 * otherwise a new one with no package name is built and stored for later lookups. Any exception
 * along the way goes to handleException, and the caller then receives null.
 */
package com.oracle.oer.sync.plugin.artifact.jar;

import com.flashline.util.FileUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;

import java.net.URI;

public class JARIntrospector extends MetadataIntrospectorBase {

	public static final String EXT_JAR = ".jar";
	
	private MetadataLogger logger = MetadataManager.getLogger(JARIntrospector.class);

	public JARIntrospector(MetadataIntrospectionConfig config)
			throws Exception {
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase#introspect(java.net.URI)
	 */
	@Override
	public Entity introspect(URI uri) throws Exception {
		logger.debug("Introspecting Jar URI: " + uri);
		try {
			// Normalizing first means both the fingerprint lookup and the stored path use the
			// normalized form of the URI.
			uri = FileUtils.normalize(uri);
			return process(uri);
		} catch (Exception ex) {
			// Errors, including the missing-fingerprint case raised by process, go to the base
			// class handler; if it returns instead of throwing, null is returned.
			handleException(ex);
			return null;
		}
	}

	private ArtifactEntity process(URI uri) throws Exception {

		// Get the fingerprint
		MetadataManager metadataManager = MetadataManager.getInstance();
		String sfid = metadataManager.getFingerPrint(uri,
				ArtifactAlgorithm.DEFAULT);
		// Without a fingerprint there is no key to look up or store the entity under, so
		// introspection stops here.
		if (sfid == null) {
			String errMsg = "Failed to get fingerprint for artifact with URI: ["
					+ uri + "]";
			logger.error(errMsg);
			throw new MetadataIntrospectionException(errMsg);
		}

		// Get the artifact entity
		ArtifactEntity artifactEntity = (ArtifactEntity) metadataManager
				.getArtifactEntity(sfid);
		// A stored entity is returned before the put below, so every URI with the same fingerprint
		// yields the same entity object.
		if (artifactEntity != null) {
			logger.debug("Using existing JarArtifactEntity for URI: [" + uri
					+ "] SFID: [" + sfid + "] EntityID: ["
					+ artifactEntity.getId() + "] Path: ["
					+ artifactEntity.getPath() + "].");
			return artifactEntity;
		} else {
			logger.debug("Creating a new JarArtifactEntity for URI: [" + uri
					+ "].");
			// The null third argument is the slot where the Java introspector passes a package
			// name.
			artifactEntity = new ArtifactEntity(getArtifactType(), 
					sfid, null, uri.toString(), 
					null, null, ArtifactAlgorithm.DEFAULT);
		}

		// Put artifact entity
		metadataManager.putArtifactEntity(sfid, artifactEntity);
		return artifactEntity;
	}

}
