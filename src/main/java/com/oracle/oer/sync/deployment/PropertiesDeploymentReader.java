package com.oracle.oer.sync.deployment;

import com.flashline.util.FileUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * <code>PropertiesDeploymentReader</code> is a simple implementation
 * that reads the deployment descriptor as a properties.
 */
public class PropertiesDeploymentReader extends DeploymentReaderBase {

	/**
	 * Read the deployment description.
	 * @param uri the deployment description URI.
	 * @return the deployment description properties.
	 * @exception Exception on error.
	 */
	public Properties read(String uri, String beaHome)
		throws Exception {
		InputStream stream = null;
		try {
			Properties results = new Properties();
			stream = getInputStream(uri);
			results.load(stream);
			return results;
		} finally {
			// Runs even when loading fails. If getInputStream threw, stream is still null when
			// passed to FileUtils.close.
			FileUtils.close(stream);
		}
	}


	/**
	 * Get the deployment server URI.
	 * @param props the deployment properties.
	 * @return server URI.
	 */
	public String getDeploymentServerURI(Properties props) {
		String host = props.getProperty("http.hostname");
		String port = props.getProperty("http.port");
		String result = null;
		// Returns null when http.hostname is absent, even if http.port is set. Host "srv" with
		// port "7001" gives "srv:7001", and host alone gives "srv".
		if (host != null) {
			result = host;
			if (port != null) {
				result = result + ":" + port;
			}
		}
		return result;
	}
}
