package com.oracle.oer.sync.deployment;

import java.util.Properties;

/**
 * The <code>DeploymentReader</code> class is used to parse a deployment descriptor.
 */
public interface DeploymentReader {

	/**
	 * Read the deployment description.
	 * @param uri the deployment description URI.
	 * @param beaHome the BEA_HOME directory
	 * @return the deployment description properties.
	 * @exception Exception on error.
	 */
	public Properties read(String uri, String beaHome)
		throws Exception;

	/**
	 * Get the deployment server URI.
	 * @param props the deployment properties.
	 * @return server URI.
	 */
	public String getDeploymentServerURI(Properties props);
}
