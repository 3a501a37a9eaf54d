package com.oracle.oer.sync.oer.client.component.attributes;

import com.oracle.bpelModel.WsdlSummaryDocument;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;

import java.util.List;

/**
 * Attributes and the WSDL summary are written in a single call but read back through separate
 * methods. Both are addressed by asset ID, and any failure surfaces as
 * MetadataIntrospectionException.
 */
public interface AttributeSaver {

	/**
	 * Persist attributes on the asset provided
	 * @param assetId asset ID to be updated 
	 * @param attrs {@link List} of {@link Attribute} instances to be persisted
	 * @param wsdlSumm {@link WsdlSummaryDocument.WsdlSummary} to be persisted
	 * @throws MetadataIntrospectionException in case attributes cannot be persisted
	 */
	public abstract void saveAttributes(long assetId, List<Attribute> attrs, WsdlSummaryDocument.WsdlSummary wsdlSumm) throws MetadataIntrospectionException;
		
	/**
	 * Read attributes for the asset provided
	 * @param assetId asset ID to be read 
	 * @return {@link List} of {@link Attribute} instances read from the asset
	 * @throws MetadataIntrospectionException in case attributes cannot be read
	 */
	public abstract List<Attribute> readAttributes(long assetId) throws MetadataIntrospectionException;
	
	/**
	 * Read WSDL properties for the asset ID provided
	 * @param assetID asset ID to be read
	 * @return {@link WsdlSummaryDocument.WsdlSummary} containing WSDL summary information
	 * @throws MetadataIntrospectionException in case of read errors
	 */
	public WsdlSummaryDocument.WsdlSummary readWSDLSummary(long assetID) throws MetadataIntrospectionException;	
}
