package com.oracle.oer.sync.framework;

import com.oracle.oer.integration.harvester.Categorization;
import com.oracle.oer.integration.harvester.FileQuery;
import com.oracle.oer.integration.harvester.HarvesterSettings;
import com.oracle.oer.integration.harvester.Introspection;
import com.oracle.oer.integration.harvester.OSBProjectQuery;
import com.oracle.oer.integration.harvester.RemoteQuery;
import com.oracle.oer.integration.harvester.Repository;
import com.oracle.oer.integration.harvester.RepositoryQuery;
import com.oracle.oer.sync.plugins.Plugin;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

/**
 * The MetadataIntrospectionConfig is used to access framework configuration.
 */
public interface MetadataIntrospectionConfig {
	
	/**
	 * This is the scheme as java.net.URI reports it: for "file:/tmp/a.wsdl", getScheme() returns
	 * "file".
	 */
	public static final String URI_SCHEME_FILE = "file";
	/**
	 * Contractual release version.
	 */
	public static final String VERSION = "1.0";
	
	/**
	 * Get the harvester perferences. 
	 * @return harvester perferences. 
	 */
	public HarvesterSettings getSettings();
	
	/**
	 * Reads the adapter configuration.
	 */
	public HarvesterSettings getAdapterConfiguration() throws MetadataIntrospectionException;
	
	/**
	 * The types properties.
	 * @return the types properties.
	 */
	public Properties getTypesProperties() throws MetadataIntrospectionException;

	/**
	 * Gets the namespace
	 * @return the namespace
	 */
	public String getNamespace();

	/**
	 * Whether or not the namespace should be overridden when the
	 * file is parsed.  That is, if the file is ns1.wsdl, it could declare an
	 * entity to be ns2.myelement.  In this case, if overrideNamepsace is <code>false</code>
	 * the asset will end up in ns2.  If <code>true</code>, ns1 will always be used.
	 */
	public boolean isNamespaceOverridden();
	
	/**
	 * Get the deployment status.
	 * @return the deployment status.
	 */
	public String getRegistrationStatus();
	
	/**
	 * Whether or not the deployment status should be applied to
	 * existing assets.  True means the deployment status will always
	 * be applied.  False means that the deployment status will only be 
	 * applied to newly created assets, and if the asset existed
	 * already, it will not get the status.
	 * @return true if the deployment status should be applied to existing assets, false otherwise.
	 */
	public boolean getApplyRegistrationStatusToExistingAssets();
	
	/**
	 * Get the list of categorizations to apply
	 * @return the categorizations to apply
	 */
	public Categorization[] getApplyCategorizations();
	
	/**
	 * Gets the introspector home directory.
	 * @return the introspector home directory.
	 */
	public File getIntrospectorHome();
	
	/**
	 * Sets the harvester home.
	 * @param directory introspector home.
	 */
	public void setIntrospectorHome(File directory);
	
	/**
	 * Get the repository to use
	 * @return Repository to use
	 */
	public Repository getRepository();
	
	/**
	 * Get the work directory
	 * @return the work directory
	 */
	public String getWorkDir();
	
	/**
	 * Gets the files to introspect, or null if not specified in the settings.
	 * @return the files to introspect.
	 */
	public FileQuery[] getFileQueryArray();
	
	/**
	 * Gets the remote server query
	 * @return the remote server query, or null if not specified in the settings.
	 */
	public RemoteQuery getRemoteQuery();
	/**
	 * Gets the repository assets to resolve
	 * @return the repository assets to resolve, or null if not specified in the settings.
	 */
	public RepositoryQuery getRepositoryQuery();
	
	/**
	 * Gets the OSB projects to introspect, or null if not specified in the settings.
	 * @return the OSB projects to introspect.
	 */
	public OSBProjectQuery[] getOSBProjectQueryArray();
	
	public Introspection getIntrospection();
	
	 /**
	  * Get the plugin that is associated with the adapter class.
	  * @param adapterClass
	  * @return the plugin that is associated with the adapter class.
	  */
	 public Plugin getPlugin(Class adapterClass);
	/**
	 * Get the plugin that is associated with the file URI.
	 * @param fileURI
	 * @return the plugin that is associated with the file URI.
	 */
	public Plugin getPluginByFileURI(URI fileURI);
	 /**
	  * Unlike getPluginByFileURI, these return lists, so one file type or name can match several
	  * plugins and callers must choose among them.
	  */
	 public List<Plugin> getPluginsByFileType(String filetype);
	 public List<Plugin> getPluginsByFileName(String fileName);

	/**
	 * Get the plugin that is associated with the namespace or file extension.
	 * @param namespaceOrFileExtension
	 * @return the plugin that is associated with the namespace or file extension.
	 */
	public Plugin getPlugin(String namespaceOrFileExtension) throws MetadataIntrospectionException;

	/**
	 * Get the plugin that is associated with an EntityByAssetType
	 * @param assetType
	 * @return the plugin that is associated with an EntityByAssetType.
	 */
	public Plugin getEntityByAssetType(String assetType);

	/**
	 * Supports partial introspection.
	 * @return true if partial introspection is supported, false otherwise.
	 */
	public boolean supportPartialIntrospection();
	
	/**
	 * Gets the BEA home directory.
	 * @return the BEA home directory.
	 */
	public String getBEAHomeDir();
	
	/**
	 * Declares plain Exception, so callers must handle any failure while building the URL.
	 */
	public String getDeploymentServerURL() throws Exception;
	 
	/**
	 * Gets the array of Java Policy files needed for the introspection
	 * of Producing OWL.  Null if not required.
	 * @return the policy file locations
	 */
	 public String[] getPolicyLocationArray();
	 
		public String getMDSSettingsFile();
	 
		/**
		 * Readers are looked up by source: a URI selects the product reader, and a kind string
		 * selects the remote reader.
		 */
		public ProductReader getProductReader(URI uri);
		public	RemoteReader getRemoteReader(String serverType); 

		public String getDeploymentStatus();

		/**
		 * Declared without throws, so implementations cannot raise checked exceptions when closing
		 * plugins.
		 */
		public void closePlugins();
}
