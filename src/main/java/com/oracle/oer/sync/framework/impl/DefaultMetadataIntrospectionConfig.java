package com.oracle.oer.sync.framework.impl;

import com.flashline.util.StringUtils;
import com.oracle.oer.integration.harvester.Categorization;
import com.oracle.oer.integration.harvester.DeploymentStatus;
import com.oracle.oer.integration.harvester.FileQuery;
import com.oracle.oer.integration.harvester.HarvesterSettings;
import com.oracle.oer.integration.harvester.HarvesterSettingsDocument;
import com.oracle.oer.integration.harvester.Introspection;
import com.oracle.oer.integration.harvester.OSBProjectQuery;
import com.oracle.oer.integration.harvester.RemoteQuery;
import com.oracle.oer.integration.harvester.Repository;
import com.oracle.oer.integration.harvester.RepositoryQuery;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataIntrospectionRuntimeException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.PluginManager;
import com.oracle.oer.sync.framework.ProductReader;
import com.oracle.oer.sync.framework.RemoteReader;
import com.oracle.oer.sync.plugins.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.xmlbeans.XmlBoolean;

/**
 * Provides Metadata Manager configurations read from xml file
 *
 * Methods in this class throws <code>{@link com.oracle.oer.sync.framework.MetadataIntrospectionException}</code> if any method encounters any error.
 */
public class DefaultMetadataIntrospectionConfig implements MetadataIntrospectionConfig {

    // Metadata Manager Settings file name
    private static final String DEFAULT_CONFIG_FILE_NAME = "HarvesterSettings.xml";

    // Default registration status
    private static final String DEFAULT_REGISTRATION_STATUS = "Unsubmitted";

    /**
     * Statuses are matched exactly and case-sensitively by validateSettings. An empty status skips
     * the check.
     */
    private static final List<String> VALID_STATUSES =
        Arrays.asList(DEFAULT_REGISTRATION_STATUS, "Submitted - Pending Review", "Submitted - Under Review",
                      "Registered");

    // Resource/config folder configuration to look up resources including the settings xml
    private static String resourcePath = null;

    // Metadata Manager Settings
    private HarvesterSettings settings = null;

    // Logger to use for logging messages
    private MetadataLogger logger = null;

    private File introspectorHome = null;

    /**
     * This is static, so it is created once from the introspectorHome and settings of the first
     * instance that asks. Later instances reuse it.
     */
    private static PluginManager pluginManager;

    // Adapter configs
    private HarvesterSettings adapterSettings = null;
    private Properties typeProps = null;
    private String deploymentServerURL = null;

    /**
     * This is true when the settings carry a non-empty namespace. It is set in setConfigSettings.
     */
    private boolean namespaceOverridden;

    /**
     * Constructs and configures an instance.
     *
     * @param configSettings A Harvester Configuration settings
     * @param configDir A configuration (and resource) directory from where resources and other configurations can be read.
     * @throws MetadataIntrospectionException
     */
    public DefaultMetadataIntrospectionConfig(HarvesterSettings configSettings,
                                              String configDir) throws MetadataIntrospectionException {
        // Get logger instance
        initConfig(configDir);
        // initConfig must run first. setConfigSettings and the loaders log through logger, and
        // getResource reads resourcePath.
        setConfigSettings(configSettings);

    }

    /**
     * Constructs and configures an instance.
     *
     * @param configDir The full path of resource/configuration directory from where adapter configuration file, property files
     *                  and other resources can be read.
     * @throws MetadataIntrospectionException
     */
    public DefaultMetadataIntrospectionConfig(String configDir) throws MetadataIntrospectionException {
        // Get logger instance
        initConfig(configDir);
        // This loads HarvesterSettings.xml from the resource path or the classpath.
        setConfigSettings(getMetadataManagerConfiguration());

    }

    /**
     * Constructs and configures an instance.
     *
     * @param metadataMngrConfigFile The file containing Metadata Manager configurations.
     * @param configDir A configuration (and resource) directory from where resources and configuration settings can be read.
     * @throws MetadataIntrospectionException
     */
    public DefaultMetadataIntrospectionConfig(File metadataMngrConfigFile,
                                              String configDir) throws MetadataIntrospectionException {

        // Get logger instance
        initConfig(configDir);
        setConfigSettings(getMetadataManagerConfiguration(metadataMngrConfigFile));

    }

    /**
     * Constructs and configures an instance.
     *
     * @param metadataMngrConfigXml The xml specifying Metadata Manager configurations.
     * @param configDir A configuration (and resource) directory from where resources and configuration settings can be read.
     * @throws MetadataIntrospectionException
     */
    public DefaultMetadataIntrospectionConfig(String metadataMngrConfigXml,
                                              String configDir) throws MetadataIntrospectionException {
        // Get logger instance
        initConfig(configDir);
        setConfigSettings(getMetadataManagerConfiguration(metadataMngrConfigXml));

    }


    @Override
    public Repository getRepository() {
        return settings.getRepository();
    }

    @Override
    public File getIntrospectorHome() {
        return introspectorHome;
    }

    @Override
    public void setIntrospectorHome(File introspectorHome) {
        this.introspectorHome = introspectorHome;
    }

    /**
     * Returns the namespace configured in the settings.
     *
     * @return the configured namespace
     */
    @Override
    public String getNamespace() {
        return settings.getNamespace();
    }

    @Override
    public boolean isNamespaceOverridden() {
        return namespaceOverridden;
    }

    /**
     * Registration status to be set to every asset submitted for promotion to asset repository.
     * The default value should be "Unsubmitted"
     *
     * @return Registration status as per the provided enum value.
     */
    @Override
    public String getRegistrationStatus() {
        // Registration status
        return ((settings.getRegistrationStatus() == null || settings.getRegistrationStatus().equals("")) ?
                DEFAULT_REGISTRATION_STATUS :
                settings.getRegistrationStatus());
    }

    /**
     * Flag to set if the regsitration status to be applied to already existing assets also. Usecase, if introspector
     * runs more than once and some assets are already promoted before, the registration status for those assets
     * needs to be re-set or not.
     *
     * @return 'true' if registration status to be applied on same asset again. 'false' otherwise.
     * @see #getRegistrationStatus()
     */
    @Override
    public boolean getApplyRegistrationStatusToExistingAssets() {
        return settings.getApplyRegistrationStatusToExistingAssets();
    }

    @Override
    public Categorization[] getApplyCategorizations() {
        return settings.getApplyCategorizationArray();
    }

    /**
     * Work/scratch directory used by adapters.
     *
     * @return String representing scratch space.
     */
    @Override
    public String getWorkDir() {
        return settings.getWorkDir();
    }

    /**
     * Returns the URL of deployed services.
     *
     * @return String representation of deployment server URL
     */
    @Override
    public String getDeploymentServerURL() throws Exception {
    	
    	// The URL is cached after the first non-null lookup. Without a remote query this returns
    	// null and the lookup is tried again on the next call.
    	if (deploymentServerURL != null)
    	{
    		return deploymentServerURL;
    	}
    	
    	//getting URL from Query section
    	if (this.getRemoteQuery() != null)
    	{
    	  deploymentServerURL = this.getRemoteQuery().getUri();
    	  return deploymentServerURL;
    	}
    	
    	
        return deploymentServerURL;
    }

    /**
     * Returns the configured locations of policy-set documents.
     */
    @Override
    public String[] getPolicyLocationArray() { 
        return settings.getPolicyLocationArray();
    }
    
    /**
     * Returns the file queries of the query section.
     *
     * @return file queries
     */
    @Override
    public FileQuery[] getFileQueryArray() {
        return settings.getQuery().getFileQueryArray();
    }
    
    @Override
    public RemoteQuery getRemoteQuery() {
        return settings.getQuery().getRemoteQuery();
    }
    
    @Override
    public RepositoryQuery getRepositoryQuery() {
        return settings.getQuery().getRepositoryQuery();
    }

    /**
     * Returns the OSB project queries of the query section.
     */
    @Override
    public OSBProjectQuery[] getOSBProjectQueryArray() {
        return settings.getQuery().getOsbProjectQueryArray();
    }



    /**
     * Returns Product's Home location. This location is the source of deployed services metadata that needs be captured     
     */
	@Override
	public String getBEAHomeDir() {
		return settings.getBeaHome();
	}

	/**
	 * Returns full path of MetadataRepository settings file.
	 */
	@Override
	public String getMDSSettingsFile() {		
		return settings.getMdsSettingsFile();
	}

	/**
	 * Holds the way introspector need to treat the assets and behave when adapters abort the operation.
	 *
	 * @return Introspection object
	 */
	@Override
	public Introspection getIntrospection() {
		return settings.getIntrospection();
	}

	@Override
	public boolean supportPartialIntrospection() {			
		// xget returns null when the value is absent from the XML. Absent counts as false.
		XmlBoolean bool = settings.getIntrospection().xgetSupportPartialIntrospection();
		if (bool  == null) {
			return false;
		}
		return bool.getBooleanValue();
	}

	@Override
	public String getDeploymentStatus() {
		DeploymentStatus.Enum deploymentStatus = settings.getDeploymentStatus();
		// This is null when no deployment status is configured.
		if (deploymentStatus == null) {
			return null;
		}
		return deploymentStatus.toString(); 
	
	}

	@Override
	public Plugin getPluginByFileURI(URI fileURI) {
		getPluginManager();
		return pluginManager.getPluginByFileURI(fileURI);
	}

	@Override
	public List<Plugin> getPluginsByFileType(String fileType) {
		getPluginManager();
		return pluginManager.getPluginsByFileType(fileType);
	}

	@Override
	public List<Plugin> getPluginsByFileName(String pFileName) {
		getPluginManager();
		return pluginManager.getPluginsByFileName(pFileName);
	}

	@Override
	public void closePlugins() {
		getPluginManager();
		pluginManager.closePlugins();
	}

	// Lazily creates the shared plugin manager
	private void getPluginManager() {
		// If construction throws, pluginManager stays null and the failure is thrown to the caller.
		// The next call tries to construct it again.
		if (pluginManager == null) {
			//  extrapolate pluginManager from settings...
			try {
				pluginManager = new DefaultPluginManager(introspectorHome, settings);
			} catch (Exception e) {
				throw new MetadataIntrospectionRuntimeException("Failed to create the plugin manager due to: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public Plugin getEntityByAssetType(String assetType) {
		getPluginManager();
		return pluginManager.getPluginByAssetType(assetType);
	}

	@Override
	public Plugin getPlugin(Class introspectorClass ) {
		getPluginManager();
		return pluginManager.getPluginByIntrospectorClass(introspectorClass);
	}

	@Override
	public Plugin getPlugin(String namespaceOrFileExtension) throws MetadataIntrospectionException {
		getPluginManager();    	
		// A namespace match is tried first. Otherwise the file type must match exactly one plugin;
		// zero or several matches throw.
		Plugin result = pluginManager.getPluginByNamespace(namespaceOrFileExtension);
		if (result != null)
			return result;

		List<Plugin> results = pluginManager.getPluginsByFileType(namespaceOrFileExtension);
		if (results == null || results.isEmpty() || results.size()>1)
			throw new MetadataIntrospectionException("Unable to find unique plugin of type: " + namespaceOrFileExtension);
		
		return results.get(0);
	}

	/**
     * Returns Settings object
     */
	@Override
	public HarvesterSettings getSettings() {
		return this.settings;
	}
    
    /**
     * Returns configured resource directory.     
     */
    public static String getConfiguredResourceDir() {
        return resourcePath;
    }

    /**
     * Sets the resource path.
     */
    public static void setResourcePath(String path) {
        // The path is trimmed. Null or blank input keeps the previous path, so the last non-blank
        // configDir from any instance is used.
        if (path != null && path.trim().length() > 0) {
            resourcePath = path.trim();
        }
    }   

    /************************* Private methods *****************************/

    /**
     * Initializes  logger instance and sets value of resource path.
     *
     * @param configDir A configuration (and resource) directory
     *
     * @throws MetadataIntrospectionException
     */
    private void initConfig(String configDir) throws MetadataIntrospectionException {

        setResourcePath(configDir);
        
        // Get logger instance
        logger = MetadataManager.getLogger(DefaultMetadataIntrospectionConfig.class);

    }

    /**
     * Set the settings/configurations to local property using given settings.
     *
     * @param configSettings XMLBeans object representing settings used by Metadata Manager
     *
     * @throws MetadataIntrospectionException
     */
    private void setConfigSettings(HarvesterSettings configSettings) throws MetadataIntrospectionException {

        if (configSettings == null) {
            String errMsg = "Invalid param. Specified configuration setting is NULL! Cannot proceed...";
            logger.fatal(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }

        // Assigned before validateSettings, which reads the field.
        settings = configSettings;
        
        // This uses StringUtils.isEmpty on the namespace, so null and "" both give false.
        namespaceOverridden = (!StringUtils.isEmpty(configSettings.getNamespace())) ? true : false;
        
        validateSettings();

    }

    private void validateSettings() throws MetadataIntrospectionException {

        // validate Registration Status in settings. <registrationStatus> is optional
        String registrationStatus = settings.getRegistrationStatus();
        // An empty or absent status is allowed here. getRegistrationStatus then returns
        // "Unsubmitted".
        if (!StringUtils.isEmpty(registrationStatus) && !VALID_STATUSES.contains(registrationStatus)) {
            throw new MetadataIntrospectionException("Invalid registration status: " + registrationStatus + ".  " +
                                                     "The following statuses are valid: \"Unsubmitted\", \"Submitted - Pending Review\", \"Submitted - Under Review\", \"Registered\".");
        }

    }

    /**
     * Reads the Metadata Manager configuration from given configuration xml string and returns
     * the resulting XMLBeans object.
     *
     * @param configXmlDoc The configuration xml
     *
     * @return HarvesterSettings object
     *
     * @exception MetadataIntrospectionException
     */
    private HarvesterSettings getMetadataManagerConfiguration(String configXmlDoc) throws MetadataIntrospectionException {

        HarvesterSettingsDocument mtdtSettingsDoc = null;
        // An empty string is rejected before parsing. A string of only whitespace is passed on to
        // the parser.
        if (configXmlDoc == null || configXmlDoc.length() <= 0) {
            String errMsg = "Invalid parameter. Parameter is null/empty. Configuration document must be specified.";
            logger.fatal(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }

        try {
            // The XML itself is not logged: it may hold repository credentials.
            logger.debug("Loading Metadata Manager Settings from specified XML.");
            mtdtSettingsDoc = HarvesterSettingsDocument.Factory.parse(configXmlDoc);
        } catch (Exception ex) {
            logger.fatal("Invalid Metadata Manager Settings - Specified XML configuration is not valid.");
            String errMsg = "Failed to load Metadata Manager Settings from specified XML due to: " + ex.getMessage();
            logger.fatal(errMsg, ex);
            throw new MetadataIntrospectionException(errMsg, ex);
        }

        // Validate settings document as per its XMLSchema
        if (!mtdtSettingsDoc.validate()) {
            String errMsg = "Invalid configuration. Specified XML configuration is not valid.";
            logger.fatal(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }

        return mtdtSettingsDoc.getHarvesterSettings();

    }

    /**
     * Reads the Metadata Manager configuration from given configuration file (xml) and returns
     * the resulting XMLBeans object.
     *
     * @param configFile Metadata Manager configuration file
     *
     * @return HarvesterSettings object
     *
     * @exception MetadataIntrospectionException
     */
    private HarvesterSettings getMetadataManagerConfiguration(File configFile) throws MetadataIntrospectionException {

        HarvesterSettingsDocument mtdtSettingsDoc = null;
        if (configFile == null) {
            String errMsg = "Invalid parameter. Parameter is NULL. Configuration file object must be specified.";
            logger.fatal(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }

        try {
            logger.debug("Loading Metadata Manager Settings from file: " + configFile.getAbsolutePath());
            mtdtSettingsDoc = HarvesterSettingsDocument.Factory.parse(configFile);
        } catch (Exception ex) {
            String errMsg =
                "Failed to load Metadata Manager Settings from file " + configFile.getAbsolutePath() + " due to: " +
                ex.getMessage();
            logger.fatal(errMsg, ex);
            throw new MetadataIntrospectionException(errMsg, ex);
        }

        // Validate settings document as per its XMLSchema
        if (!mtdtSettingsDoc.validate()) {
            String errMsg = "Invalid configuration. Configuration file: [" + configFile.getAbsolutePath() + "] is not valid.";
            logger.fatal(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }

        return mtdtSettingsDoc.getHarvesterSettings();

    }

    /**
     * Reads the Metadata Manager configuration from default configuration file (xml) and returns
     * the resulting XMLBeans object.
     *
     * @return Metadata Manager configuration as HarvesterSettings object
     *
     * @exception MetadataIntrospectionException
     */
    private HarvesterSettings getMetadataManagerConfiguration() throws MetadataIntrospectionException {

        URL url = null;
        try {
            // This checks the configured resource directory first, then the classpath root.
            url = getResource(DEFAULT_CONFIG_FILE_NAME);
        } catch (Exception ex) {
            String errMsg = "Failed to load Metadata Manager Settings file: " + DEFAULT_CONFIG_FILE_NAME + " due to: " +
                            ex.getMessage();
            logger.fatal(errMsg, ex);
            throw new MetadataIntrospectionException(errMsg, ex);
        }

        logger.debug("Loading Metadata Manager Settings from file " + DEFAULT_CONFIG_FILE_NAME);
        HarvesterSettingsDocument mtdtSettingsDoc = null;
        try {
            // The default file is parsed without the schema check the other two loaders apply.
            mtdtSettingsDoc = HarvesterSettingsDocument.Factory.parse(url);
        } catch (Exception ex) {
            String errMsg = "Failed to load Metadata Manager Settings due to: " + ex.getMessage();
            logger.fatal(errMsg, ex);
            throw new MetadataIntrospectionException(errMsg, ex);
        }

        return mtdtSettingsDoc.getHarvesterSettings();

    }

    /**
     * Reads the adapter settings from adapters.xml in the introspector home and returns
     * the resulting XMLBeans object.
     *
     * @return adapter settings as HarvesterSettings object
     *
     * @exception MetadataIntrospectionException
     */
    @Override
    public HarvesterSettings getAdapterConfiguration() throws MetadataIntrospectionException {

        // The field is cleared first, so adapters.xml is parsed from disk on every call and a new
        // object is returned each time.
        adapterSettings = null;

        if (adapterSettings == null) {

        	logger.debug("Loading Adapter Settings from file " + introspectorHome +  "/adapters.xml");
            HarvesterSettingsDocument mtdtSettingsDoc = null;
            try {
                // The path is built by concatenation. A null introspectorHome gives
                // "null/adapters.xml".
                mtdtSettingsDoc =
                        HarvesterSettingsDocument.Factory.parse(new File(introspectorHome +  "/adapters.xml"));
            } catch (Exception ex) {
                String errMsg = "Failed to load Adapter Settings due to: " + ex.getMessage();
                logger.fatal(errMsg, ex);
                throw new MetadataIntrospectionException(errMsg, ex);
            }

            adapterSettings = mtdtSettingsDoc.getHarvesterSettings();
        }

        return adapterSettings;
    }


    /**
     * Loads types.properties from the introspector home once and caches it.
     *
     * @return the type properties
     *
     * @exception MetadataIntrospectionException
     */
    @Override
    public Properties getTypesProperties() throws MetadataIntrospectionException {

        // The properties are cached after the first successful load. A failed load leaves
        // typeProps null, so the next call tries again.
        if (typeProps != null) {
            return typeProps;
        }
        try {

            Properties props = new Properties();
            
            // The file is read from "<introspectorHome>/types.properties".
            try (FileInputStream in = new FileInputStream(new File(introspectorHome +  "/types.properties"))) {
                props.load(in);
            }
            typeProps = props;
            
            return props;
        } catch (Exception e) {
            String errMsg = "Failed to load types properies due to: " + e.getMessage();
            logger.fatal(errMsg, e);
            throw new MetadataIntrospectionException(errMsg, e);
        }

    }

    /**
     * Loads the specified resource file (from specified directory) and returns corresponding URL.
     *
     * @param name Resource File Name
     *
     * @return URL representation of specified file
     *
     * @exception MetadataIntrospectionException
     */
    private URL getResource(String name) throws MetadataIntrospectionException {

        URL resUrl = null;

        // Get the resource from the configued directory
        if (resourcePath != null && resourcePath.trim().length() > 0) {
            logger.debug("Trying to find resource [" + name + "] in configued resource path [" + resourcePath + "].");
            try {
                // The name is joined to the configured directory with the platform separator.
                File propFile = new File(resourcePath + File.separator + name);
                if (propFile.exists()) {
                    resUrl = propFile.toURL();
                }

                if (resUrl != null) {
                    logger.info("Found resource with name [" + name + "] found in configued resource path [" +
                                resourcePath + "].");
                } else {
                    logger.info("No resource with name [" + name + "] found in configued resource path [" +
                                resourcePath + "].");
                }
            } catch (Exception ex) {
                // A failure here is only logged, and the classpath lookup below still runs.
                logger.error("Failed to find resource with name [" + name + "] found in configued resource path [" +
                             resourcePath + "] due to: " + ex.getMessage(), ex);
            }
        }

        // Now, get the resource from the classpath
        if (resUrl == null) {
            logger.debug("Trying to find resource [" + name + "] in class path.");
            // The leading slash resolves the name from the classpath root, not relative to this
            // class's package.
            resUrl = DefaultMetadataIntrospectionConfig.class.getResource("/" + name);
            if (resUrl != null) {
                logger.info("Found resource [" + name + "] in system resource path. Resource URL is [" + resUrl + "].");
            } else {
                logger.error("Could not find resource [" + name + "].");
            }
        }

        // This is null when the file exists in neither place.
        return resUrl;

    }

	@Override
	public ProductReader getProductReader(URI fileURI) {
		getPluginManager();
		return pluginManager.getProductReader(fileURI);
	}

	@Override
	public RemoteReader getRemoteReader(String remoteProduct) {
		getPluginManager();
		return pluginManager.getRemoteReader(remoteProduct);
	}

	



}
