/*
 * Builds an artifact entity for a Java source file and also records the package the file declares.
 * process fingerprints the normalized URI and returns any entity already stored under that
 * fingerprint. Only for a new entity does it read the file to find the package name, then create
 * and store the entity. getArtifactType resolves the artifact type by passing a fixed UUID to
 * MetadataManager.putAssetType on each call. Failures in introspect go to handleException and
 * yield null.
 */
package com.oracle.oer.sync.plugin.artifact.java;

import com.flashline.util.FileUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataIntrospectionRuntimeException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URI;

public class JavaIntrospector extends MetadataIntrospectorBase {

	public static final String EXT_JAVA = ".java";

	private MetadataLogger logger = MetadataManager.getLogger(JavaIntrospector.class);

	public JavaIntrospector(MetadataIntrospectionConfig config) throws Exception {
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase#introspect(java.net.URI)
	 */
	@Override
	public Entity introspect(URI uri) throws Exception {
		logger.debug("Introspecting Java URI: " + uri);
		try {
			uri = FileUtils.normalize(uri);
			return process(uri);
		} catch (Exception ex) {
			handleException(ex);
			return null;
		}
	}

	private ArtifactEntity process(URI uri)throws Exception {

		// Get the fingerprint
		MetadataManager metadataManager = MetadataManager.getInstance();
		String sfid = metadataManager.getFingerPrint(uri,
				ArtifactAlgorithm.DEFAULT);
		if (sfid == null) {
			String errMsg = "Failed to get fingerprint for artifact with URI: ["+ uri + "]";
			logger.error(errMsg);
			throw new MetadataIntrospectionException(errMsg);
		}

		// Get the artifact entity
		ArtifactEntity artifactEntity = (ArtifactEntity) metadataManager
				.getArtifactEntity(sfid);
		// Returning early avoids reopening and tokenizing the file for an artifact already seen.
		if (artifactEntity != null) {
			return artifactEntity;
		} 


		// Reached only for new entities; packageName stays null when no package clause is found,
		// and the entity is still created.
		String packageName = getPackageName(uri);

		artifactEntity = new ArtifactEntity(getArtifactType(), sfid,
				packageName, uri.toString(),null, null, ArtifactAlgorithm.DEFAULT);

		// Put artifact entity
		metadataManager.putArtifactEntity(sfid, artifactEntity);
		return artifactEntity;
	}

	/**
	 * Scans the source with StreamTokenizer's default syntax until the word "package" is followed
	 * by a word, or until end of input, and returns that following word. The reader and stream are
	 * opened here and are always closed in the finally block.
	 */
	private String getPackageName(URI uri) throws IOException,MalformedURLException, Exception {
		String packageName = null;
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			is = FileUtils.convertURL(uri.toURL()).openStream();
			reader = new InputStreamReader(is);
			StreamTokenizer tokenizer = new StreamTokenizer(reader);
			int token;
			do {
				token = tokenizer.nextToken();
				// In the default syntax a word that has started runs on through digits and '.', so
				// "package a.b.c;" yields the word "package", then the single word "a.b.c", and
				// the ';' comes back as an ordinary character. If "package" is followed by
				// something that is not a word, scanning simply continues.
				if (token == StreamTokenizer.TT_WORD && "package".equals(tokenizer.sval)) {
					token = tokenizer.nextToken();
					if (token == StreamTokenizer.TT_WORD)
						packageName = tokenizer.sval;
				}
			} while (token != StreamTokenizer.TT_EOF && packageName == null);
		} catch (Exception e) {
			// The exception passes through unchanged; the finally block still runs first.
			throw e;
		} finally {
			// The reader is closed before the stream it wraps, whether or not the scan threw.
			FileUtils.close(reader);
			FileUtils.close(is);
		}
		return packageName;
	}	

	/** return artifact type entity uuid */
	@Override
	public String getArtifactType() {
		// A failure resolving this UUID is wrapped in an unchecked exception, because this method
		// declares no checked exceptions.
		String UUID_ARTIFACT_JAVA = "95e94c6d-9988-11de-bc41-3f5f390f1c4f";
		try {
			return MetadataManager.getInstance().putAssetType(UUID_ARTIFACT_JAVA);
		} catch (Exception e) {
			throw new MetadataIntrospectionRuntimeException("Unable to find asset type in OER: " + UUID_ARTIFACT_JAVA, e);
		}
	}

}
