package com.oracle.oer.sync.oer.client.component.artifact;

import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.model.ArtifactEntity;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * Two ways to obtain artifact assets for one piece of external content: pass a File, or pass its
 * URI together with bytes already read. Apart from that the parameters match: downloadURI may be
 * null, and typeID is used only when a new asset has to be created. Each call returns a list
 * because one input can yield several artifact assets. Callers should not assume exactly one
 * result, and should expect the list to be empty only when nothing was produced.
 */
public interface ArtifactSaver {

	/**
	 * Obtain an asset which contains metadata and external artifact for the given transformer and resource. Either
	 * locate an existing asset, or create a new one and save the external content as an artifact, and return the
	 * asset with metadata
	 * 
	 * @param contentFile a {@link File} containing contents of the external artifact file
	 * @param typeID ID of the OER asset type which we should use to create or locate artifact asset
	 * @param entity {@link ArtifactEntity} containing bean representation of the parent artifact which should include 
	 *        metadata
	 * @param relativeURI a {@link String} containing name of the relative URI to store on asset FileInfo
	 *        entity.
	 * @param downloadURI a {@link String} containing download URI to store on asset FileInfo entity, or null
	 * @param algorithm a {@link ArtifactAlgorithm} which should be used to transform, fingerprint external artifact
	 * @param publishedDate date when this asset was published
	 * @return a {@link List} of {@link ArtifactResult} instances for the located or created artifact assets
	 * @throws MetadataIntrospectionException in case metadata record cannot be obtained
	 */
	List<ArtifactResult> findOrCreateArtifact(File contentFile, long typeID, ArtifactEntity entity, String relativeURI, 
		String downloadURI, ArtifactAlgorithm algorithm, Date publishedDate) 
		throws MetadataIntrospectionException;

	/**
	 * Obtain an asset which contains metadata and external artifact for the given transformer and resource. Either
	 * locate an existing asset, or create a new one and save the external content as an artifact, and return the
	 * asset with metadata
	 * 
	 * @param contentURI a {@link URI} containing URI of the external artifact file
	 * @param bytes a {@link byte} array containing contents of the external artifact file.
	 * @param typeID ID of the OER asset type which we should use to create or locate artifact asset
	 * @param entity {@link ArtifactEntity} containing bean representation of the parent artifact which should include 
	 *        metadata
	 * @param relativeURI a {@link String} containing name of the relative URI to store on asset FileInfo
	 *        entity.
	 * @param downloadURI a {@link String} containing download URI to store on asset FileInfo entity, or null
	 * @param algorithm a {@link ArtifactAlgorithm} which should be used to transform, fingerprint external artifact
	 * @param publishedDate date when this asset was published
	 * @return a {@link List} of {@link ArtifactResult} instances for the located or created artifact assets
	 * @throws MetadataIntrospectionException in case metadata record cannot be obtained
	 */
	List<ArtifactResult> findOrCreateArtifact(URI contentURI, byte[] bytes, long typeID, ArtifactEntity entity, String relativeURI, 
		String downloadURI, ArtifactAlgorithm algorithm, Date publishedDate) 
		throws MetadataIntrospectionException;

}
