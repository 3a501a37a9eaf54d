package com.oracle.oer.sync.oer.client.component.artifact;

import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.FileInfo;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.flashline.registry.openapi.entity.SFIDInfo;
import com.flashline.util.FileUtils;
import com.flashline.util.StringUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.artifact.fingerprint.ArtifactFingerprinter;
import com.oracle.artifact.transformer.ArtifactTransformer;
import com.oracle.artifact.transformer.TransformResult;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.oer.client.component.attributes.MetadataEntryTypes;
import com.oracle.oer.sync.plugin.writer.oer.OERWriter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Artifact assets are looked up by the fingerprint (SFID) of each transformed content. They are
 * updated if found and created otherwise. Results are cached per SFID for the lifetime of this
 * instance, so equivalent content seen again skips the repository entirely.
 */
public class ArtifactSaverImpl implements ArtifactSaver {
	
	/** Constant for the common internal.artifact.store entity type **/
	static final String INTERNAL_ARTIFACT_STORE = MetadataEntryTypes.INTERNAL_ARTIFACT_STORE;
	private MetadataLogger log = MetadataManager.getLogger(ArtifactSaverImpl.class);
	private static final String INTERNAL_URI_PREFIX = "rep://METADATAENTRY/asset";
	private static final String URI_SEPARATOR = "/";
	/**
	 * Maps SFID to ArtifactResult. It is never cleared, so it only grows while this saver is in
	 * use.
	 */
	private final Map assetsBySFID = new HashMap();
	OERWriter writer = null;
	
	/**
	 * Default constructor
	 * @param writer a {@link OERWriter} instance 
	 */
	public ArtifactSaverImpl(OERWriter writer) {
		super();
		this.writer = writer;
	}

	@Override
	public List findOrCreateArtifact(File contentFile, long assetTypeID, ArtifactEntity entity, String relativeURI,
		String downloadURI, ArtifactAlgorithm algorithm, Date publishedDate) throws MetadataIntrospectionException {
		
		URI fileURI = contentFile.toURI();
		byte[] contents;
		try {
			contents = FileUtils.readFileAsBinary(contentFile);
		} catch (IOException e) {
			log.warn("unable to read artifact file: " + contentFile);
			// An unreadable file fails the call, so no empty artifact is saved in its place.
			throw new MetadataIntrospectionException("unable to read artifact file: " + contentFile, e);
		}
		return findOrCreateArtifact(fileURI, contents, assetTypeID, entity, relativeURI, downloadURI, 
				algorithm, publishedDate);
	}

	@Override
	public List findOrCreateArtifact(URI fileURI, byte[] contents, long assetTypeID, ArtifactEntity entity, 
		String relativeURI, String downloadURI, ArtifactAlgorithm algorithm, Date publishedDate) 
		throws MetadataIntrospectionException {
		
		try {
			String name = entity.getName();
			String description = entity.getDescription();
			String version = entity.getVersion();


			ArtifactTransformer transformer = algorithm.newTransformer();
			// One input may transform into several results. Each gets its own fingerprint, lookup
			// and asset.
			List transformedContents = transformer.transform(fileURI, contents);
			List results = new ArrayList();

			for (int i = 0; i < transformedContents.size(); i++) {
				TransformResult tr = (TransformResult)transformedContents.get(i);
				byte[] transformedContent = tr.getContents();
			
				Asset[] matches = null;
			
				// get the fingerprint of the content or use the asset from the cache
				String sfid = null;
				ArtifactFingerprinter fingerprinter = algorithm.newFingerprinter();
				// The fingerprint is taken over the transformed bytes, not the original contents,
				// while still using the original URI.
				sfid = fingerprinter.getFingerprint(fileURI, transformedContent);


				// check the cache to see if we have processed an equivalent artifact already.  if we have reuse
				// its Asset
				if (assetsBySFID.containsKey(sfid)) {
					// If the first pass matched several assets, only the last one written to the
					// cache is returned here.
					results.add(assetsBySFID.get(sfid));			
				} else {

					// get assets matching the fingerprint of the file
					matches = writer.assetQueryBySFID(sfid);
					// Every match is updated below, not just the first.
					if (matches.length > 1) {
						log.warn("Found more than one artifact matching " + fileURI.toString());
					}
					if (matches.length > 0) {
						for (int j = 0; j < matches.length; j++) {
							Asset match = matches[j];
				
							// delete old artifact metadata entry
							deleteArtifactMetadataEntries(match);
				
							// set name, path, uri and sfid info
							String artifactName = getArtifactName(tr.getDiscriminator(), name);
							setArtifactInformation(artifactName, relativeURI, downloadURI, 
									transformedContent, sfid, match);	
				
							// if the description doesn't already contain the parent description, append it
							String matchDescription = match.getDescription() == null ? "" : match.getDescription();
							// The parent description is appended only if it is non-null and not
							// already present. For example, "A" and "B" become "A\n\nB", while
							// "AB" and "B" stay "AB".
							if (description != null && !matchDescription.equals(description) 
								&& matchDescription.indexOf(description) < 0) {
								match.setDescription(matchDescription + "\n\n" + description);
							}
				
							writer.setCategorizations(entity, match);
							// Assign keywords if set
							if (entity.getKeywords() != null) {
								match.setKeywords(entity.getKeywords());
								}
							// update the asset so that the new cat and keywords are saved
							match = writer.assetUpdate(match);
							match = writer.saveCustomAttributes(entity, match);

							writer.saveAttributes(match, entity, publishedDate);
							writer.applyCategorizations(match, false);
							writer.registerAsset(match, true);
				
							writer.setProducingProjects(match);
							ArtifactResult ar = new ArtifactResult(match, transformedContent, tr.getDiscriminator());
							assetsBySFID.put(sfid, ar);
							results.add(ar);
						}
					} else {
						// no match, so create an asset
						String artifactName = getArtifactName(tr.getDiscriminator(), name);

						// The default applies only when creating an asset. Because the variable is
						// reassigned, it also carries over to later results in this loop.
						if (StringUtils.isEmpty(version))
							version = "1.0"; // TODO: move constant
						Asset artifactAsset = writer.assetCreate(artifactName, version, assetTypeID, 
							entity, publishedDate);
						// A new asset takes the parent description as is, even when it is null.
						artifactAsset.setDescription(description);
					
						writer.setCategorizations(entity, artifactAsset);
				
						// set name, path, uri and sfid info
						setArtifactInformation(artifactName, relativeURI, downloadURI, 
							transformedContent, sfid, artifactAsset);
						// Assign keywords if set
						if (entity.getKeywords() != null) {
							artifactAsset.setKeywords(entity.getKeywords());
						}
						artifactAsset = writer.assetUpdate(artifactAsset);
				
						artifactAsset = writer.saveCustomAttributes(entity, artifactAsset);

						writer.setProducingProjects(artifactAsset);
						ArtifactResult ar = new ArtifactResult(artifactAsset, transformedContent, tr.getDiscriminator());
						assetsBySFID.put(sfid, ar);
						results.add(ar);
					}
				}	
			}
			return results;
		} catch (Exception e) {
			// Any failure is wrapped. Assets already updated or created for earlier results are
			// not rolled back.
			throw new MetadataIntrospectionException(e);
		}
	}
	
	/**
	 * Return artifact name for the given asset name and discriminator
	 * @param discriminator a {@link QName} used to composed artifact name
	 * @param assetName a {@link String} containing name of the parent asset
	 * @return a {@link String} containing the artifact name
	 */
	private String getArtifactName(QName discriminator, String assetName) {
		// With a discriminator, the name is the path of the asset name plus "/" plus the
		// discriminator's local part. Without one, the asset name is used unchanged.
		String artifactName = null;
		if (discriminator != null) {
			artifactName = StringUtils.getPath(assetName) + URI_SEPARATOR;
			artifactName += discriminator.getLocalPart();
		} else {
			artifactName = assetName;  
		}
		return artifactName;
	}

	/**
	 * Set artifact information on the parent artifact asset passed
	 * @param artifactName a {@link String} containing name of the artifact
	 * @param relativeURI a {@link String} containing file URI 
	 * @param downloadURI a {@link String} containing download URI
	 * @param transformedContent a {@link byte} array containing transformed content
	 * @param sfid a {@link String} containing sfid for the artifact
	 * @param artifactAsset a {@link Asset} instance 
	 * @throws MetadataIntrospectionException in case metadata cannot be saved
	 */
	private void setArtifactInformation(String artifactName, String relativeURI, String downloadURI,
		byte[] transformedContent, String sfid, Asset artifactAsset) throws MetadataIntrospectionException {

		// Set file infos with download URI setup as follows:
		// if download URI passed, set this as the download uri
		// else if URL return the relative URI as download
		// else if remote URL file info already exists, carry over its download URI
		// else, create a new metadata entry store, and return this as the download URI
		String downloadURIString = null;
		if (downloadURI != null) {
			downloadURIString = downloadURI;
		} else if (FileUtils.isRemoteURL(relativeURI)) {
			downloadURIString = relativeURI;
		} else {
			boolean lURISet = false;
			FileInfo[] lExistingInfos = artifactAsset.getFiles();
			if (lExistingInfos != null && lExistingInfos.length > 0) {
				FileInfo lExistingInfo = lExistingInfos[0];
				// Only the first existing file info is consulted.
				if (FileUtils.isRemoteURL(lExistingInfo.getURI())) {
					try {
						// If this read throws, lURISet stays false, so a new metadata entry is
						// created below instead of leaving the URI null.
						downloadURIString = lExistingInfo.getDownloadURI();
						lURISet = true;
					} catch (Exception e) {
						// ignore, and set as null
					}
				}
			} 
			if (!lURISet) {
				// store as metadata entry, and return this
				MetadataEntrySummary artifactME = createArtifactMetadataEntry(artifactName, INTERNAL_ARTIFACT_STORE, sfid, 
					artifactAsset, transformedContent);
				downloadURIString = createDownloadURI(artifactME.getEntityID(), artifactME.getID());					
			}
		}
		// -1 because the file info is not saved yet; setSFID then leaves the file info ID unset.
		setSFID(artifactAsset, sfid, -1);
		setFileInfo(artifactAsset, artifactName, relativeURI, downloadURIString);
	}
	
	/**
	 * Set file info object on the given asset
	 * @param artifactAsset a {@link Asset} instance 
	 * @param name a {@link String} containing name of the artifact
	 * @param relativeURI a {@link String} containing file URI  
	 * @param downloadURI a {@link String} containing download URI
	 */
	private void setFileInfo(Asset artifactAsset, String name, String relativeURI, String downloadURI) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setName(name);
		fileInfo.setRelativeUri(relativeURI);
	
		// use the download uri for both the uri and the download uri
		fileInfo.setURI(downloadURI);
		fileInfo.setDownloadURI(downloadURI);
		// This replaces any existing file infos with this single one.
		artifactAsset.setFiles(new FileInfo[] { fileInfo });		
	}	
	
	/**
	 * Set SFID on artifact asset 
	 * @param artifactAsset a {@link Asset} instance 
	 * @param sfid a {@link String} containing sfid to be set 
	 * @param fileInfoID an {@link long} containing file info ID. Set to -1 if file info not yet saved
	 */
	public static void setSFID(Asset artifactAsset, String sfid, long fileInfoID) {
		SFIDInfo sfidInfo = new SFIDInfo();
		sfidInfo.setSFIDValue(sfid);
		sfidInfo.setType("ARTIFACTSFID");
		sfidInfo.setSource("Harvester");
		// IDs of zero or below are not recorded.
		if (fileInfoID > 0)
			sfidInfo.setFileInfoID(fileInfoID);
		// This replaces any SFID infos already on the asset.
		artifactAsset.setSFIDInfos(new SFIDInfo[] { sfidInfo });
	}

	/**
	 * Compose the download URI for the given artifact asset and metadata entry IDs
	 * @param assetID ID of the artifact asset
	 * @param metadataEntryID ID of the metadata entry
	 * @return a {@link String} containing formatted download URI
	 */
	private static String createDownloadURI(long assetID, long metadataEntryID) {
		return INTERNAL_URI_PREFIX + URI_SEPARATOR + assetID + URI_SEPARATOR + metadataEntryID;
	}
	
	/**
	 * Create metadata entry for the new asset, to store binary content
	 * @param entryName name of the entry
	 * @param entryType  type of the entry
	 * @param sfid sfid to use
	 * @param newAsset {@link Asset} asset instance
	 * @param content binary contents to store
	 * @return {@link MetadataEntrySummary} which captures summary of information saved
	 * @throws MetadataIntrospectionException in case metadata cannot be stored 
	 */
	private MetadataEntrySummary createArtifactMetadataEntry(String entryName, String entryType, String sfid, Asset newAsset, 
		byte[] content) throws MetadataIntrospectionException {
		// A null name falls back to the entry type.
		if (entryName == null)
			entryName = entryType;
		MetadataEntrySummary mEntry = new MetadataEntrySummary();
		mEntry.setEntityTypeDef("asset");
		mEntry.setEntityID(newAsset.getID());
		mEntry.setEntryType(entryType);
		mEntry.setName(entryName);
		mEntry.setSFID(sfid);
	
		return writer.assetMetadataCreate(mEntry, content);
	}	

	/**
	 * Cleanup artifact metadata entries from the asset
	 * @param asset a {@link Asset} asset instance
	 * @throws MetadataIntrospectionException in case metadata cannot be cleared up
	 */
	private void deleteArtifactMetadataEntries(Asset asset) throws MetadataIntrospectionException {
	
		// get the metadata entry summary object for each with type "internal.artifact.store"
		// and then delete  		
		MetadataEntrySummary[] entries = writer.assetMetadataReadSummary(asset.getID());
		for (int i = 0; i < entries.length; i++) {
			MetadataEntrySummary mes = entries[i];
		
			// Only internal.artifact.store entries are removed; other metadata entries on the
			// asset are kept.
			if (mes.getEntryType().equals(INTERNAL_ARTIFACT_STORE)) {
				writer.assetMetadataDelete(mes.getID());
			}
		}
	}
}
