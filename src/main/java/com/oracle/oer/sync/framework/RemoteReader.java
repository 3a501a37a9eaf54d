package com.oracle.oer.sync.framework;

import com.flashline.util.Pair;
import com.oracle.oer.integration.harvester.FileQuery;

import java.util.List;

/**
 * Each pair from getFilesToRead holds a URI string with its FileQuery.
 */
public interface RemoteReader extends MetadataReader {

	/**
	 * Get the list of URIs and component names
	 * 
	 * @return pairs of URI and file query
	 * @throws Exception
	 */
	public List<Pair<String, FileQuery>> getFilesToRead() throws Exception;

}
