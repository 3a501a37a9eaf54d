package com.oracle.oer.sync.framework;

import java.net.URI;

/**
 * A <code>ProductReader</code> reads metadata from the given product. Example
 * product could be OSB, SOA, etc.
 */
public interface ProductReader extends MetadataReader {

	/**
	 * Verify whether the reader can read this source. Note: will never be called
	 * with null
	 * 
	 * @param deploymentUri
	 * @return true if the reader can read this source
	 */
	public boolean accepts(URI deploymentUri);

	/**
	 * Read the metadata from this source
	 * 
	 * @param deploymentUri
	 * @throws Exception if the reader fails to parse the URI
	 */
	public void read(URI deploymentUri) throws Exception;

}
