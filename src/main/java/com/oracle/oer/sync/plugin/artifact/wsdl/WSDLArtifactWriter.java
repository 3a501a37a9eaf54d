package com.oracle.oer.sync.plugin.artifact.wsdl;

import com.flashline.registry.openapi.entity.Asset;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataEntityWriterImpl;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.plugin.writer.oer.OERWriter;

import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * Enhancement to the Base Asset Writer Class that is customized to 
 * File Based WSDL Assets.
 * 
 */
public class WSDLArtifactWriter extends MetadataEntityWriterImpl {
 
	/**
	 * Holds the service and endpoint assets created while one artifact is written. While it is
	 * null, addToWsdlAssetList collects nothing.
	 */
	private ArrayList assetIdList = null;

	protected Asset createArtifactEntity(ArtifactEntity entity, 
	                                     OERWriter oerWriter,
                                         Date publishedDate) 
	                                     throws Exception {
		MetadataManager metadataManager = MetadataManager.getInstance();
		// A list is only started for an artifact with no wsdlAssetsMap entry when no list is
		// already in progress. It must exist before the super call so that assets added during
		// that call are kept.
		if (!metadataManager.wsdlAssetsMap.containsKey(entity.getId()) &&
				assetIdList == null) {
			assetIdList = new ArrayList();
		}
		
		// Create Artifact Asset ...
		Asset result = super.createArtifactEntity(entity, oerWriter, publishedDate);
		
		// If there are entries in assetIdList then store it in wsdlAssetsMap.
		// Where key is ArtifactEntity ID and value as Asset Id list.
		if ((assetIdList != null) && (assetIdList.size() > 0) && 
				(metadataManager.wsdlAssetsMap.get(entity.getId()) == null)) {
			// A list is stored only when it is non-empty and the artifact has no entry yet. It is
			// cleared in any case, so nothing carries over to the next artifact.
			metadataManager.wsdlAssetsMap.put(entity.getId(), assetIdList);
		}
		assetIdList = null;
		
		return result;
	} //createArtifactEntity()
	
	/**
	 * 
	 * To check Abstract Entity for services and endpoints, and add them in a list
	 * so that this list can later be associated to dependent Operation Assets that 
	 * set up part of abstract definition.
	 */
	protected Asset createAbstractEntity(AbstractEntity entity, 
	                                     OERWriter oerWriter,
									     Date publishedDate) throws Exception {
		// By Default Create Abstract Asset and Assets related to it ...
		Asset result = super.createAbstractEntity(entity, oerWriter, publishedDate);
		
		/* Now add abstract assets service and endpoint in a list variable 
		 * so that this list can be used further by operation Assets   
		 */
		String assetType = entity.getAssetType();
		// Only service and endpoint assets are collected, because operation assets are later
		// associated with these.
		if (assetType.equals(WSDLIntrospector.TYPE_SERVICE) ||
			assetType.equals(WSDLIntrospector.TYPE_ENDPOINT)) {
			addToWsdlAssetList(result);
		}
		return result;
	} //createAbstractEntity()
	
	/**
	 * Adds the created assets for service and endpoints in the list which later 
	 * is used to by associating with its operation assets.
	 * @param srcAsset
	 */
	private void addToWsdlAssetList(Asset srcAsset) {
		if (assetIdList != null) {
			Asset asset = null;
			for (int i=0; i<assetIdList.size(); i++) {
				asset = (Asset) assetIdList.get(i);
				// An asset whose ID is already in the list is not added twice.
				if(srcAsset.getID() == asset.getID()) {
					return;
				}//if
			}//for
			assetIdList.add(srcAsset);
		}//if
	}//addToWsdlAssetList()
}//WSDLArtifactWriter
