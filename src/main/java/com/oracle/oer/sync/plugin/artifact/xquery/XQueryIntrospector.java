/*
 * Registers an XQuery file as an ArtifactEntity without reading its contents. introspect
 * normalizes the URI, and process computes the file's fingerprint. It returns the entity already
 * cached under that fingerprint, or else creates, caches and returns a new one. The new entity has
 * no namespace and no description. On failure, handleException is called and null is returned if
 * it does not rethrow.
 */
package com.oracle.oer.sync.plugin.artifact.xquery;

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

public class XQueryIntrospector extends MetadataIntrospectorBase {

   /**
     * File extension for Xquery files.
     */
    public final static String EXT_XQUERY = ".xquery";

    private MetadataLogger logger =
        MetadataManager.getLogger(XQueryIntrospector.class);

    public XQueryIntrospector(MetadataIntrospectionConfig config) throws Exception {
        super(config);
    }

    @Override
    public Entity introspect(URI uri) throws Exception {
        logger.debug("Introspecting XQuery URI: " + uri);
        try {
            uri = FileUtils.normalize(uri);
            return process(uri);
        } catch (Exception ex) {
            handleException(ex);
        }
        return null;
    }

    private ArtifactEntity process(URI uri) throws Exception {

        ArtifactEntity artifactEntity = null;
        MetadataManager metadataManager = MetadataManager.getInstance();
        // The DEFAULT fingerprint is both the cache key and the algorithm recorded on the new
        // entity.
        String sfid =
            metadataManager.getFingerPrint(uri, ArtifactAlgorithm.DEFAULT);

        // No fingerprint means no cache key, so the method throws.
        if (null == sfid) {
            String errMsg =
                "Failed to get fingerprint for artifact with URI: [" + uri + "]";
            logger.error(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }

        artifactEntity = (ArtifactEntity) metadataManager.getArtifactEntity(sfid);

        // A URI whose fingerprint matches an earlier introspection reuses that cached entity, even
        // if the URI differs.
        if (null != artifactEntity) {

            logger.debug("Using existing XQueryArtifactEntity for URI: [" +
                        uri + "] SFID: [" + sfid +
                        "] EntityID: [" + artifactEntity.getId() +
                        "] Path: [" + artifactEntity.getPath() + "].");
            return artifactEntity;
        }

        logger.debug("Creating a new XQueryArtifactEntity for URI: [" +
                uri + "].");

        // Namespace and description are null because the file is never parsed. Only the normalized
        // URI string is passed along.
        artifactEntity =
            new ArtifactEntity(getArtifactType(), sfid, null, uri.toString(),
                                    null, null, ArtifactAlgorithm.DEFAULT);

       // Stored under the fingerprint, so later calls with the same fingerprint return this
       // instance.
       metadataManager.putArtifactEntity(sfid, artifactEntity);
        logger.debug("Added XQueryArtifactEntity for URI: [" + uri +
                    "] SFID: [" + sfid + "] EntityID: [" +
                    artifactEntity.getId() + "] Path: [" +
                    artifactEntity.getPath() + "] to MetadataManager.");

        return artifactEntity;
    }
}
