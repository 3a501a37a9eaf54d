/*
 * Registers a TopLink mappings XML file as a single artifact entity with no child entities, keyed
 * by its XML fingerprint. If an artifact already exists under that fingerprint it is returned
 * unchanged; any failure goes to handleException and yields null.
 */
package com.oracle.oer.sync.plugin.artifact.toplink;

import com.flashline.util.FileUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;

import java.net.URI;

public class ToplinkIntrospector extends MetadataIntrospectorBase {
	
	private MetadataLogger logger = MetadataManager.getLogger(ToplinkIntrospector.class);
	
	// Constructor
    public ToplinkIntrospector(MetadataIntrospectionConfig config) throws Exception {
        super(config);
    } //MetadataIntrospectionConfig
	
	@Override
	public Entity introspect(URI uri) throws Exception {
		logger.debug("Introspecting Toplink URI: " + uri);
		try {
    		// The normalized URI replaces the parameter and is used for the fingerprint and for
    		// the stored path.
    		uri = FileUtils.normalize(uri);
    		return process(uri);
    	} catch (Exception ex) {
    		handleException(ex);
    		return null;
    	}
	} //introspect()
	
	private ArtifactEntity process(URI uri) throws Exception {
		MetadataManager metadataManager = MetadataManager.getInstance();
    	String sfid = metadataManager.getFingerPrint(uri, ArtifactAlgorithm.XML);
    	// A match found under this fingerprint is returned before any new entity is built, so
    	// repeated files are not registered twice.
    	ArtifactEntity artifactEntity = (ArtifactEntity) findArtifact(uri, sfid);
    	if (artifactEntity != null) {
    		return artifactEntity;
    	} //if
    	
    	// Create/Update core ArtifactEntity
    	artifactEntity = new ArtifactEntity(getArtifactType(), sfid, null,
                uri.toString(), null, null, ArtifactAlgorithm.XML);    	
    	    	     
    	// Add/register to MetadataManager ...
        metadataManager.putArtifactEntity(sfid, artifactEntity);
        
    	// The entity is returned only after it has been registered with MetadataManager.
    	return artifactEntity;
	} //process()    
}
