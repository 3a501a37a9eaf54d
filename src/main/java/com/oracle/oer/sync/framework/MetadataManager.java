package com.oracle.oer.sync.framework;

import com.flashline.crypto.StringCryptography;
import com.flashline.registry.openapi.entity.ArtifactStoreBean;
import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.AssetType;
import com.flashline.util.FileUtils;
import com.flashline.util.classloader.ContextClassLoaderHandler;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.artifact.fingerprint.ArtifactFingerprinter;
import com.oracle.oer.integration.harvester.HarvesterSettings;
import com.oracle.oer.integration.harvester.Introspection;
import com.oracle.oer.sync.framework.handler.policy.Handler;
import com.oracle.oer.sync.framework.impl.DefaultMetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.impl.DefaultPluginManager;
import com.oracle.oer.sync.framework.impl.MetadataEntityWriterImpl;
import com.oracle.oer.sync.framework.logger.DefaultMetadataLogger;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.plugin.writer.oer.ALERAssetQueries;
import com.oracle.oer.sync.plugin.writer.oer.ALERConnectionCache;
import com.oracle.oer.sync.plugins.Plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.xml.namespace.QName;

public final class MetadataManager {

	/**
	 * This is fixed when the class loads. All three manifest attributes must be present, or the
	 * fallback text is used.
	 */
	private final static String BUILD_INFORMATION = getBuildInfo();

	public Map<String, List<Asset>> wsdlAssetsMap = new HashMap<String, List<Asset>>();
	
	private static final String DEFAULT_TEMP_WORK_DIR = "temp_work_dir";
	
	private static Map<String,String> assetTypeTable = new HashMap<String,String>();

	/** The <code>MetadataManager</code> instance. */
	private static MetadataManager metadataManager = null;

	/** The <code>MetadataManager</code> logger. */
	private MetadataLogger logger;

	private static boolean logFWInitialized = false;

	/** The <code>MetadataManager</code> harvester settings. */
	private static HarvesterSettings settings;

	private static MetadataLogger loggerToUse;

	/** The <code>MetadataManager</code> configuration manager. */
	private static MetadataIntrospectionConfig configManager = null;

	private static File introspectorHome = null;

	/** List of directories to be deleted. */
	private List<File> toBeDeletedList = new ArrayList<File>();

	/**
	 * Map of fingerprints versus associated artifact <code>Entity</code> objects.
	 */
	private Map<String, Entity> artifactEntityMap = new HashMap<String, Entity>();

	/**
	 * Map of wsdl sfid's versus <code>Binding</code>s defined.
	 */
	private Map<String, List<Binding>> wsdlBindingsMap = new HashMap<String, List<Binding>>();

	/**
	 * Map of PartnerLink QName versus the wsdl(Service) SFIDs.
	 */
	private Map<QName, List<String>> partnerLinkWsdlMap = new HashMap<QName, List<String>>();

	/** Cache of URI versus computed fingerprint. */
	private Map<URI, String> uriSfidMap = new HashMap<URI, String>();

	/** Uri Internal name map. */
	private Map<URI, String> mUriInternalNameMap = new HashMap<URI, String>();

	/** Internal name Process Service map. */
	private Map<String, String> mInternalNameProcessServiceMap = new HashMap<String, String>();

	private File workDir = null;

  private ArtifactStoreBean artifactStore = null;

  private static boolean bXUIntrospection = false; 
 
  public static Map<ArtifactEntity, AbstractEntity> endpointTable = new HashMap<ArtifactEntity, AbstractEntity>();
    
  /** The <code>MetadataWriter</code> used for writing entities. */
  MetadataWriter writer = null;
  
  /** Flag if engine has been started */
	private boolean started ;

	/** Asset Manager object. */
	private ALERAssetQueries alerQueries;

	/**
	 * Add the uri and corresponding name to the list of names that are currently
	 * being used.
	 * @param pURI URI on which to apply the name.
	 * @param pInternalName String name to apply to the URI.
	 */
	public void addInternalName(final URI pURI, final String pInternalName) {
		mUriInternalNameMap.put( pURI, pInternalName );
	}

	/** @return Map map of URI to name of the object they represent. */
	public Map getURIInternalNameMap() {
		// Returns the live map; changes made by callers affect the manager directly.
		return mUriInternalNameMap;
	}

	/**
	 * Map the internal name (URI object name) to whether or not it is a process / non process
	 * service.
	 * @param pInternalName String name value assigned to URI iff present.
	 * @param pProcessService boolean value, true if it is a Process Service, false otherwise.
	 */
	public void addProcessService(final String pInternalName, final boolean pProcessService) {
		// Values are stored as the strings "true" or "false", not as Boolean.
		mInternalNameProcessServiceMap.put( pInternalName, String.valueOf( pProcessService ) );
	}

	/** @return Map Internal name to boolean value showing whether or not that name represents a process
	 *  service. */
	public Map getProcessServiceMap() {
		return mInternalNameProcessServiceMap;
	}

	/**
	 * Get the build information for this <code>MetadataIntrospector</code> instance.
	 *
	 * @return String The build information for this <code>MetadataIntrospector</code> instance.
	 */
	public static String getBuildInfo() {
	    final Package pkg = MetadataManager.class.getPackage();
	    final String vendor = pkg.getImplementationVendor();
	    final String title = pkg.getImplementationTitle();
	    final String version = pkg.getImplementationVersion();
	    return ((vendor != null) && (title != null) && (version != null)) ? vendor + " " + title + " version: " + version
				: "Version information unavailable";
	}

	/**
	 * Get the version for this <code>MetadataIntrospector</code> instance.
	 *
	 * @return String The version for this <code>MetadataIntrospector</code> instance.
	 */
	public static String getBuildVersion() {
	    final Package pkg = MetadataManager.class.getPackage();
	    final String version = pkg.getImplementationVersion();
	    return (version != null) ? version
	        : "Version information unavailable";
	}

	/**
	 * Creates a new <code>MetadataManager</code> object.
	 *
	 * @throws MetadataIntrospectionException If initialization fails.
	 */
	private MetadataManager() throws MetadataIntrospectionException {
		logger = MetadataManager.getLogger(MetadataManager.class);

		try {
			
			// Without settings, the configuration is built from its defaults only.
			if ( settings == null ){
				configManager = new DefaultMetadataIntrospectionConfig( null );
			}else{
				configManager = new DefaultMetadataIntrospectionConfig( settings, null );
		    }
			
			// introspectorHome is read only here, when the instance is built. setIntrospectorHome
			// must therefore be called before the first getInstance after init.
			configManager.setIntrospectorHome(introspectorHome);
			
			String tempWorkdir = configManager.getWorkDir();
			workDir = getTempWorkDir( tempWorkdir );
			
			// Any failure in this block, including a missing repository URI, is wrapped in
			// MetadataIntrospectionException, and getInstance keeps no instance, so the next call
			// tries again.
			String uri = sanitizeURI(configManager.getRepository().getUri());
			String user = configManager.getRepository().getCredentials().getUser();
			String password = configManager.getRepository().getCredentials().getPassword();
			StringCryptography encrypter = new StringCryptography();
			// A password not marked as encrypted is used exactly as configured.
			if( encrypter.isEncrypted(password) )
				password = encrypter.decrypt(password);
			alerQueries = new ALERAssetQueries(uri, user, password);
		} catch (Exception ex) {
			final String errMsg = "Failed to create MetadataManager manager due to: " + ex.getMessage();
			logger.error(errMsg, ex);
			throw new MetadataIntrospectionException(errMsg, ex);

		}
	}
	
	/**
	 * Only the first matching type is used. Its name-to-UUID pair goes into a static table shared
	 * by every instance, so it outlives init.
	 */
	public String putAssetType( String uuid ) throws Exception{
		AssetType[] ats = alerQueries.assetTypeQueryByUUID( uuid );
		if(ats!=null && ats.length>0){
			String typeName = ats[0].getName();
			assetTypeTable.put(typeName, uuid);
			return typeName;
		}else{
			// An unknown UUID is an unchecked error, unlike most failures here.
			throw new MetadataIntrospectionRuntimeException("Error: Unable to find asset type in OER: " + uuid + ".  Please make sure that the Harvester Solution Pack is installed in OER.");
		}
	}

	
	public String getAssetTypeUUID( String assetTypeName ){
		// Returns null for any name never registered through putAssetType.
		return assetTypeTable.get( assetTypeName );
	}

	/**
	 * Returns the work directory for this session.
	 * @return workDir File object pointing to the work directory path for this
	 * session.
	 */
	public File getWorkDir() {
		return workDir;
	}

  /**
   * Sets the ArtifactStore.
   * @param artifactStore artifactStore Instance of <code>ArtifactStoreBean</code>.
   */
  public void setArtifactStore(ArtifactStoreBean artifactStore) {
    this.artifactStore = artifactStore;
  }
  
  /**
   * Gets the ArtifactStore.
   * @return artifactStore - instance of <code>ArtifactStoreBean</code>.
   */
  public ArtifactStoreBean getArtifactStore() {
    return artifactStore;
  }

  public static boolean getIsXUIntrospection()
  {
    return bXUIntrospection;
  }

  public static void setXUIntrospection(boolean bXUIntrospection)
  {
    MetadataManager.bXUIntrospection = bXUIntrospection;
  }
  /**
	 * Gets introspector home.
	 * @return introspectorHome - File that represents the home diectory.
	 */
	public static File getIntrospectorHome() {
		return introspectorHome;
	}

	/**
	 * Sets introspector home.
	 * @param newIntrospectorHome The new value for introspectorHome.
	 */
	public static void setIntrospectorHome(File newIntrospectorHome) {
		introspectorHome = newIntrospectorHome;
	}

  /**
	 * Get the <code>MetadataManager/code> instance.
	 *
	 * @return MetadataManager The <code>MetadataManager/code> instance.
	 * @throws MetadataIntrospectionException If an error occurs.
	 */
	public static synchronized MetadataManager getInstance() throws MetadataIntrospectionException {
		// The instance is built lazily under the class lock. If the constructor throws, nothing is
		// stored and the next call tries again.
		if (metadataManager == null) {
			metadataManager = new MetadataManager();
		}
		
		return metadataManager;
	}

  /**
   * Resets the <code>MetadataManager</code> instance and applies the given settings.
   *
   * @param newSettings <code>HarvesterSettings</code>.
   * @throws MetadataIntrospectionException If an error occurs.
   */
	public static void init( HarvesterSettings newSettings ) throws MetadataIntrospectionException {
		// Dropping the instance makes the next getInstance build a fresh manager from these
		// settings. newSettings must not be null. The plugin manager is built only for what its
		// constructor does, and the object is discarded.
		metadataManager = null;
		settings = newSettings;
		settings.setHarvesterVersion( getBuildVersion() );
		try {
			new DefaultPluginManager(introspectorHome, settings);
		} catch(Exception e){ 
			throw new MetadataIntrospectionException(e);
		}
	}
	
    /**
     * Sets the <code>MetadataLogger</code> to be used.
	 *
     * @param newLogger the <code>MetadataLogger</code> to be used.
     */
	public static void setLoggerToUse( MetadataLogger newLogger ) {
		loggerToUse = newLogger;
		logFWInitialized = true;
	}
	
    /**
     * Get the <code>MetadataIntrospector</code> to use for the given plugin.
     *
     * @param plugin the <code>Plugin</code> to use for creating the MetadataIntrospector.
     * @return MetadataIntrospector The metadata introspector that can introspect
     *         the given URI location.
     * @throws MetadataIntrospectionException If a failure occurs with obtaining
     *           an introspector.
     */
    public MetadataIntrospector getMetadataIntrospector(final Plugin plugin)
		throws MetadataIntrospectionException {

		MetadataIntrospector metadataIntrospector = null;

		// Get introspector class name to use.
		String introspectorClassName = plugin.getIntrospector();

		// Create and return the introspector.
		try {
			// The introspector class needs a public constructor taking a
			// MetadataIntrospectionConfig. It receives the shared static config. Every reflection
			// failure is reported as MetadataIntrospectionException.
			final Class introspectorClass = Class.forName(introspectorClassName);
			final Class[] partypes = new Class[1];
			partypes[0] = MetadataIntrospectionConfig.class;
			final Constructor ct = introspectorClass.getConstructor(partypes);
			final Object[] arglist = new Object[1];
			arglist[0] = configManager;
			metadataIntrospector = (MetadataIntrospector) ct.newInstance(arglist);
			logger.debug("Loaded MetadataIntrospector class: " + introspectorClass + " for entity [" + plugin.getName()
				+ "].");
			return metadataIntrospector;

		} catch (Exception ex) {
			final String errMsg = "Failed to load MetadataIntrospector class [" + introspectorClassName + "] for entity ["
				+ plugin.getName() + "] due to: " + ex.getMessage();
			logger.error(errMsg, ex);
			throw new MetadataIntrospectionException(errMsg, ex);
		}
    }

    /**
     * Get the <code>MetadataIntrospector</code> to use for the given URI location.
     *
     * @param fileURI the URI location of the file to harvest.
     * @return MetadataIntrospector The metadata introspector that can introspect
     *         the given URI location.
     * @throws MetadataIntrospectionException If a failure occurs with obtaining
     *           an introspector.
     */
    public MetadataIntrospector getMetadataIntrospector(final URI fileURI)
		throws MetadataIntrospectionException {

		logger.debug("Getting harvester for file: " + fileURI);

		MetadataIntrospector metadataIntrospector = null;

		// Find Plugin based on the URI.
		Plugin plugin = this.configManager.getPluginByFileURI(fileURI);

		// No matching plugin gives null rather than an exception, so callers must check the
		// result.
		if (plugin != null) {
			try {
				metadataIntrospector = getMetadataIntrospector(plugin);
				logger.debug("Loaded MetadataIntrospector class [" + metadataIntrospector.getClass().getName()
					+ "] for file: [" + fileURI + "].");
			} catch (MetadataIntrospectionException ex) {
				final String errMsg = "Failed to load MetadataIntrospector class for file: [" + fileURI + "] due to: "
					+ ex.getMessage();
				logger.error(errMsg);
				throw ex;
			}
		} else {
			logger.debug("No configured entity found for file: [" + fileURI + "].");
		}

		return metadataIntrospector;
    }

  /**
   * Get the <code>MetadataIntrospector</code> to use for the given fileType.
   *
   * @param fileType Type of file to introspect. 
   * ( for example: xsd, wsdl, bpel, xpdl, jpdl).
   * @return MetadataIntrospector The metadata introspector that can introspect
   *         the given URI location.
   * @throws MetadataIntrospectionException If a failure occurs with obtaining
   *           an introspector.
   */
  public MetadataIntrospector getMetadataIntrospectorByFileType(final String fileType) 
      throws MetadataIntrospectionException 
  {

    logger.debug("Getting harvester for fileType: " + fileType);

    MetadataIntrospector metadataIntrospector = null;

    // Find Plugin based on fileType.
    List<Plugin> plugins = this.configManager.getPluginsByFileType(fileType);
    // Exactly one plugin must match. With none or several, this returns null.
    if ( ( plugins != null ) && ( plugins.size() == 1 ) )
    {
      try 
      {
        metadataIntrospector = getMetadataIntrospector( plugins.get(0) );
        logger.debug("Loaded MetadataIntrospector class [" + metadataIntrospector.getClass().getName()
            + "] for fileType: [" + fileType + "].");
      } catch (MetadataIntrospectionException ex) {
        final String errMsg = "Failed to load MetadataIntrospector class for fileType: [" + fileType + "] due to: "
            + ex.getMessage();
        logger.error(errMsg);
        throw ex;
      }
    } 
    else 
    {
      logger.debug("No unique configured entity found for fileType: [" + fileType + "].");
    }

    return metadataIntrospector;
	}
	
    /**
     * Get the <code>MetadataIntrospector</code> to use for the given file.
     *
     * @param pFileName Name of the file to introspect.
     * @return MetadataIntrospector The metadata introspector that can introspect
     *         the given URI location.
     * @throws MetadataIntrospectionException If a failure occurs with obtaining
     *           an introspector.
     */
    public MetadataIntrospector getMetadataIntrospectorByFileName(final String pFileName)
		throws MetadataIntrospectionException {

		logger.debug("Getting harvester for file name: " + pFileName);

		MetadataIntrospector metadataIntrospector = null;

		// Find Plugin based on the file name.
		List<Plugin> plugins = this.configManager.getPluginsByFileName(pFileName);
		// Exactly one plugin must match the file name. With none or several, this returns null.
		if ( ( plugins != null ) && ( plugins.size() == 1 ) ) {
			try {
				metadataIntrospector = getMetadataIntrospector( plugins.get(0) );
				logger.debug("Loaded MetadataIntrospector class [" + metadataIntrospector.getClass().getName()
					+ "] for fileType: [" + pFileName + "].");
			} catch (MetadataIntrospectionException ex) {
				final String errMsg = "Failed to load MetadataIntrospector class for file name: [" + pFileName + "] due to: "
					+ ex.getMessage();
				logger.error(errMsg);
				throw ex;
			}
		} else {
			logger.debug("No unique configured entity found for file name: [" + pFileName + "].");
		}

		return metadataIntrospector;
    }

    /**
     * Get the <code>MetadataEntityWriter</code> to use for the given plugin.
     *
     * @param plugin <code>Plugin</code> to use for creating the MetadataEntityWriter.
     * @return MetadataEntityWriter The entity writer for the given plugin.
     * @throws MetadataIntrospectionException If a failure occurs with obtaining
     *           an entity writer.
     */
    public MetadataEntityWriter getMetadataEntityWriter(final Plugin plugin)
		throws MetadataIntrospectionException {

		MetadataEntityWriter entityWriter = null;
		
		// Get entity writer class name to use.
		String entityWriterClassName = plugin.getWriter();
		// A plugin with no writer class gets the default writer. Otherwise the class needs a
		// public no-argument constructor.
		if ( entityWriterClassName == null ) {
			return new MetadataEntityWriterImpl();
		}

		// Create and return the writer.
		try {
			final Class entityWriterClass = Class.forName(entityWriterClassName);
			entityWriter = (MetadataEntityWriter) entityWriterClass.newInstance();
			logger.debug("Loaded MetadataEntityWriter class: " + entityWriterClassName + " for entity [" + plugin.getName() + "].");
			return entityWriter;
		} catch (Exception ex) {
			final String errMsg = "Failed to load MetadataEntityWriter class [" + entityWriterClassName + "] for entity [" + plugin.getName() + "] due to: " + ex.getMessage();
			logger.error(errMsg, ex);
			throw new MetadataIntrospectionException(errMsg, ex);
		}
    }

    /**
     * Get the <code>MetadataEntityWriter</code> to use for the given asset type.
     *
     * @param assetType Type of asset to write.
     * @return MetadataEntityWriter The entity writer for the given asset type.
     * @throws MetadataIntrospectionException If a failure occurs with obtaining
     *           an entity writer.
     */
	public MetadataEntityWriter getMetadataEntityWriter(final String assetType)
		throws MetadataIntrospectionException {

		MetadataEntityWriter entityWriter = null;

		// Get the plugin configured for the asset type.
		Plugin plugin = this.configManager.getEntityByAssetType(assetType);

		// Create and return the writer.
		if (plugin != null ) {
			try {
				entityWriter = getMetadataEntityWriter( plugin );
				logger.debug("Loaded MetadataEntityWriter class: " + entityWriter.getClass().getName() + " for asset type: [" + assetType + "].");
				return entityWriter;
			} catch (MetadataIntrospectionException ex) {
				final String errMsg = "Failed to load MetadataEntityWriter class for asset type: [" + assetType + "] due to: " + ex.getMessage();
				logger.error(errMsg);
				throw ex;
			}
		} else {
			logger.debug("No configured entity found for asset type: [" + assetType + "].");
		}
		// An asset type with no configured plugin also gets the default writer, so this never
		// returns null.
		return new MetadataEntityWriterImpl();
    }

    /**
     * Get the <code>MetadataReader</code>.
     *
     * @return MetadataReader The metadata reader.
     * @throws MetadataIntrospectionException If a failure occurs with obtaining
     *           the reader.
     */
    public MetadataReader getMetadataReader()
		throws MetadataIntrospectionException {

		MetadataReader metadataReader = null;
		final Introspection introspection = configManager.getIntrospection();
		if (introspection != null) {
			final String readerClassName = introspection.getReader();
			try {
				final Class readerClass = Class.forName(readerClassName);
				metadataReader = (MetadataReader) readerClass.newInstance();
				logger.debug("Loaded MetadataReader class: " + readerClassName);
			} catch (Exception ex)
			{
				final String errMsg = "Failed to load MetadataReader class [" + readerClassName + "] due to: " + ex.getMessage();
				logger.error(errMsg, ex);
				throw new MetadataIntrospectionException(errMsg, ex);
			}
			
	        // Callers get the object returned by ContextClassLoaderHandler.wrap, built for the
	        // reader's own class loader with only the MetadataReader interface, so they should
	        // depend on that interface alone.
	        metadataReader = (MetadataReader) ContextClassLoaderHandler.wrap(metadataReader, metadataReader.getClass()
	            .getClassLoader(), new Class[] { MetadataReader.class });

			return metadataReader;
		}
		// No introspection element in the configuration is fatal: no reader can be chosen.
		final String errMsg = "Invalid configuration... No harvester element found...";
		logger.fatal(errMsg);
		throw new MetadataIntrospectionException(errMsg);

    }
    
    /**
     * Get the <code>MetadataWriter</code>.
     *
     * @return MetadataWriter The metadata writer.
     * @throws MetadataIntrospectionException If a failure occurs with obtaining
     *           the writer.
     */
    public MetadataWriter getMetadataWriter() throws MetadataIntrospectionException
	{
		MetadataWriter metadataWriter = null;
		final Introspection introspection = configManager.getIntrospection();

		if (introspection != null) {
			final String writerClassName = introspection.getWriter();
			try {
				final Class writerClass = Class.forName(writerClassName);
				final Class[] partypes = new Class[1];
				partypes[0] = MetadataIntrospectionConfig.class;
				// The writer class needs a public constructor taking a MetadataIntrospectionConfig
				// and receives the shared static config.
				final Constructor ct = writerClass.getConstructor(partypes);
				final Object[] arglist = new Object[1];
				arglist[0] = configManager;
				metadataWriter = (MetadataWriter) ct.newInstance(arglist);
				logger.debug("Loaded MetadataWriter class: " + writerClassName);
				return metadataWriter;
			} catch (Exception ex) {
				final String errMsg = "Failed to load MetadataWriter class [" + writerClassName + "] due to: "
					+ ex.getMessage();
				logger.error(errMsg, ex);
				throw new MetadataIntrospectionException(errMsg, ex);
			}
		}
		final String errMsg = "Invalid configuration... No harvester element found...";
		logger.fatal(errMsg);
		throw new MetadataIntrospectionException(errMsg);
    }
	

	/**
	 * This method returns the URI of the Flashline Registry.
	 * 
	 * @param lURI
	 *            The URI of the Flashline Registry without the services information.
	 * @return The URI of the Flashline Registry with the services information.
	 */
	public static String sanitizeURI(String lURI) {
		if (lURI.indexOf("services/FlashlineRegistry") == -1) {
			if (lURI.endsWith("/"))
				lURI += "services/FlashlineRegistryTr";
			else
				lURI += "/services/FlashlineRegistryTr";
		}
		return lURI;
	}

    /**
     * Starts the metadata manager which attempts to introspect and persist the
     * files which are defined by the configuration.
     *
     * @throws MetadataIntrospectionException If metadata introspection fails.
     */
    public void start() throws MetadataIntrospectionException {

	    MetadataReader reader = null;

	    // The hook is registered before the harvest starts, so a JVM exit mid-harvest still shuts
	    // down the current writer. The finally block removes it again.
	    ShutdownHook shutdownHook = new ShutdownHook();

	    Runtime.getRuntime().addShutdownHook(shutdownHook);

		try {

			started = true;
			logger.info(BUILD_INFORMATION);

			// Throwing here still runs the finally block, so cleanup happens even for an aborted
			// harvest. The settings must already be set by init, or the preview check below throws
			// NullPointerException.
			if (introspectorHome == null)
				throw new MetadataIntrospectionException("-harvester_home variable is not set. Aborting the harvest.");

			// Each configured policy location is served to policy: URLs under its file name.
			for (String loc : settings.getPolicyLocationArray()) {
				try {
					URL u = FileUtils.isURL(loc) ? new URL(loc) : new File(loc).toURI().toURL();
					Handler.registerPolicy(FileUtils.getFileName(u.toURI()), u);
				} catch (Exception ex) {
					throw new MetadataIntrospectionException("Invalid policy location: " + loc, ex);
				}
			}

			logger.debug("START - Artifact harvest.");

			if ( settings.getIntrospection().getPreview() )
				logger.info("Harvester running in Preview Mode, No assets will be created/modified in OER.");

			// The connection cache is cleared before and after each harvest, so no connection is
			// kept between runs.
			ALERConnectionCache.getInstance().clear();
			
			List<Set<Entity>> entityMapList = null;

			// Read all the artifacts and perform introspection.
			reader = getMetadataReader();

			try {
				entityMapList = reader.read();
				// A null result from read also fails inside this try block and is reported as a
				// harvest failure.
				logger.debug("Entity map list contains " + entityMapList.size() + " maps.");
			} catch (Exception ex) {
				// For a missing file, the cause message is taken as a location. If it parses as a
				// URL, it is passed through FileUtils.stripUserInfo. Otherwise it is shown
				// unchanged.
				if ((ex.getCause() != null) && (ex.getCause() instanceof FileNotFoundException)) {
					String lURLString = (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() : null;
					if (lURLString != null) {
						URL lURL = null;
						try {
							lURL = new URL( lURLString );
							lURLString = FileUtils.stripUserInfo( lURL );
						} catch (Exception lEx) {
							// Not a URL; show the message as it is.
						}
					}
					final String lErrorMessage = "Artifact harvest failed due to: File Not Found: " + lURLString;
					logger.error(lErrorMessage);
					throw new MetadataIntrospectionException(lErrorMessage);
				}
				
				final String errMsg = "Artifact harvest failed due to: " + ex.getMessage();
				logger.error(errMsg, ex);
				throw new MetadataIntrospectionException(errMsg, ex);
			}

			boolean lSuccess = false;

			// Write all the artifacts and build relationships based on mapping files
			if (entityMapList.size() > 0) {

				writer = getMetadataWriter();

				try {
					// Write the entities to the appropriate repository.
					writer.write(entityMapList);
					logger.debug("Processed " + entityMapList.size() + " entity maps for write.");
					lSuccess = true;
				} catch (Exception ex) {

					// A server timeout is logged with a hint on the timeout setting and thrown like
					// any other write failure.
					if (ex.toString().indexOf("The server has timed out during harvesting.") >= 0) {
						logger.error("The server has timed out during harvesting.  The transaction cannot be committed.  \nTry increasing the timeout time in the system setting cmee.extframework.impexp.monitor.rex.maxidle.");
						throw new MetadataIntrospectionException("Entity write failed due to: " + ex.toString(), ex);
					} else {
						final String errMsg = "Entity write failed due to: " + ex.toString();
						logger.error(errMsg, ex);
						throw new MetadataIntrospectionException(errMsg, ex);
					}

				}
			} else {
				// With no entity sets read, no writer is created and nothing is written.
				logger.warn("No new assets were found to write to OER.");
			}

			logger.debug("END - Artifact harvest.");

			if (lSuccess && ( !settings.getIntrospection().getPreview() ))
				logger.info("Successfully completed the harvest");
			
		} finally {

			// Cleanup order: the writer is shut down before the hook is removed, then the reader
			// is closed, then per-run maps are emptied. Plugins are closed and marked files
			// deleted last.
			started = false;

			// Gets called at the end of writing the assets -- just close anything...
			shutdown();

			Runtime.getRuntime().removeShutdownHook(shutdownHook);

			ALERConnectionCache.getInstance().clear();

			FileUtils.close(reader);
			removeAllArtifactEntities();
			clearPartnerLinkWsdlMap();
			clearWsdlBindings();
			clearMaps();

			configManager.closePlugins();
			deleteTempDirs();
		}
    }

    /**
     * Gets the <code>MetadataIntrospectionConfig</code> for this MetadataManager.
     * @return MetadataIntrospectionConfig MetadataIntrospectionConfig for this MetadataManager.
     */
    public MetadataIntrospectionConfig getConfigManager() {
		return configManager;
    }

    /**
     * Return a <code>MetadataLogger</code> for the given class or logger name.
     * @param loggerName the name of the logger.
     * @return MetadataLogger The <code>MetadataLogger</code> for the given name.
     */
    public static MetadataLogger getLogger(final String loggerName) {

    	// A logger set through setLoggerToUse is returned for every name. Setting it also marks
    	// logging initialized, so the configurator below is never run.
    	if ( loggerToUse != null )
    		return loggerToUse;
    	
    	if( !logFWInitialized ) {
    		initializeLoggingEnv();
    		// The flag is set even when configuration failed, so initialization is tried only
    		// once.
    		logFWInitialized = true;
    	}

    	MetadataLogger classLogger = null;

    	try {
    		classLogger = (MetadataLogger) DefaultMetadataLogger.getInstance(loggerName);
    	} catch (Exception ex) {
    		System.out.println("ERROR - MetadataManager.getLogger(String):: Failed to create logger with name " + loggerName + " due to: " + ex.getMessage());
    		ex.printStackTrace();
    	}

	// This can be null if DefaultMetadataLogger fails; the error is only printed.
	return classLogger;
    }

    /**
     * Return a <code>MetadataLogger</code> for the given class.
     * @param clazz the class whose name is used as the logger name.
     * @return MetadataLogger The <code>MetadataLogger</code> for the given class.
     */
    public static MetadataLogger getLogger(final Class clazz) {
		return getLogger(clazz.getName());
    }
	
	@SuppressWarnings({ "rawtypes" })
	private static void initializeLoggingEnv(){
	    try {
	    	// The configurator is loaded by name and its static no-argument init is called. Any
	    	// failure is printed and ignored.
	    	Class c = Class.forName("com.oracle.oer.sync.framework.logger.MetadataLoggerConfigurator");
	        Method m = c.getMethod("init", (Class[]) null);
	        m.invoke(null, (Object[]) null);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	private File getTempWorkDir( final String dirFromConfig ) {
		
		File lWorkDir = null;
		String tempDirName = null;
		
		// First use what is specified in the harvester config
		if (( dirFromConfig != null) && ( dirFromConfig.trim().length() > 0 )) {
			tempDirName = dirFromConfig.trim();
			lWorkDir = new File( tempDirName );
			if ( lWorkDir.isDirectory() )
				logger.debug( "Configured work dir [" + tempDirName + "] is valid." );
			else {
				lWorkDir = null;
				logger.debug( "Configured work dir [" + tempDirName + "] is NOT valid." );
			}
		}

		// Now use the system temp dir
		if ( lWorkDir == null ) {
			tempDirName = FileUtils.SYSTEM_TEMP_DIR;
			lWorkDir = new File( tempDirName );
			if ( lWorkDir.exists() && lWorkDir.isDirectory() )
				logger.debug( "Using system temp dir: [" + tempDirName + "]  as work dir." );
			else {
				lWorkDir = null;
				logger.debug( "System temp dir: [" + tempDirName + "] is NOT valid." );
			}
		}

		if ( lWorkDir == null ) {
			logger.debug( "Creating default temp work dir with name [" + DEFAULT_TEMP_WORK_DIR + "]  in resource path." );
			tempDirName = DEFAULT_TEMP_WORK_DIR;
			lWorkDir = new File( tempDirName ); 
			// The result of mkdir is not checked, so the returned directory may not exist.
			lWorkDir.mkdir();
		}
		
		logger.debug( "Temporary working dir is: [" + lWorkDir.getAbsolutePath() + "]." );
		return lWorkDir;
	}

    /**
     * This method is called to mark a file/directory for deletion, so that it
     * is deleted when working is terminated.
     *
     * @param fileDir File/Directory to be deleted.
     */
    public void markFileDirForDeletion( final File fileDir ) {

		// workDir must be set, which the constructor ensures. The work directory itself is never
		// deleted, compared by absolute path. Null is ignored.
		String workDirPath = workDir.getAbsolutePath();

		if ( fileDir != null ) {
			if ( fileDir.getAbsolutePath().equals( workDirPath ) ) {
				logger.warn( "Work dir: [" + fileDir.getAbsolutePath() + "] cannot be set for deletion! Skipping it." );
			} else {
				toBeDeletedList.add( fileDir );
				logger.debug( "Marked file/dir: [" + fileDir.getAbsolutePath() + "] for deletion!" );
			}
		}
    }

    /**
     * Delete the list of directories that are marked for deletion.
     */
    private void deleteTempDirs() {
		for ( int j = 0; j < toBeDeletedList.size(); j++ ) {
			File tmpDir = null;
			// Each entry is deleted on its own; one failure is logged and the loop goes on with
			// the rest.
			try {
				tmpDir = toBeDeletedList.get( j );
			
				if ( tmpDir.isDirectory() ) {
					logger.debug( "Deleting temp directory: [" + tmpDir.getAbsolutePath() + "] and it's contents!" );
					FileUtils.deleteRecursive( tmpDir );
				} else {
					logger.debug( "Deleting temp file: [" + tmpDir.getAbsolutePath() + "]." );
					tmpDir.delete();
				}
			
			} catch( Exception ex ) {
				if ( tmpDir != null )
					logger.error( "Failed to delete directory [" + tmpDir.getAbsolutePath() + "] due to: " + ex.getMessage(), ex );
			}
		}
    }

    /**
     * Get the fingerprint of the given URI location, if it has been introspected
     * by some introspector.
     *
     * @param artifactUri the URI of the artifact.
     * @param algo the algorithm used to fingerprint the artifact.
     * @return String Fingerprint the fingerprint if the artifact has been introspected.
     * @throws Exception If fingerprint calculation fails.
     */
    public String getFingerPrint(URI artifactUri, final ArtifactAlgorithm algo) throws Exception {

		//fingerprint the artifact
		artifactUri = FileUtils.normalize(artifactUri);
		// The URI is normalized first so that equivalent spellings share one cache entry. A cached
		// fingerprint is returned without reading the file.
		final ArtifactFingerprinter fp = algo.newFingerprinter();
		//does the fingerprint exist?, or is this the first time we've seen this file?
		if (uriSfidMap.containsKey(artifactUri)) {
			return uriSfidMap.get(artifactUri);
		} else {
			// Read failures propagate as MetadataIntrospectionException. Only a failure in the
			// fingerprinter returns null, and that result is not cached, so a later call tries
			// again.
			final byte[] artifactContents = loadBytesFromURI(artifactUri);
			try {
				final String sfid = fp.getFingerprint(artifactUri, artifactContents);
				uriSfidMap.put(artifactUri, sfid);
				return sfid;
			} catch (Exception e) {
				logger.warn("Unable to get fingerprint of file " + artifactUri + ".  The file may not exist.");
			}
		}
		return null;
    }

    /**
     * Get <code>Entity</code> object from the given fingerprint.
     *
     * @param fingerPrint Fingerprint of the artifact.
     * @return Entity The <code>Entity</code> object if the artifact has been introspected.
     * @throws Exception If the lookup fails.
     */
    public Entity getArtifactEntity(String fingerPrint) throws Exception {
	return artifactEntityMap.get(fingerPrint);
    }

    public void putArtifactEntity(String fingerPrint, Entity entity) throws Exception {
	artifactEntityMap.put(fingerPrint, entity);
    }

    /**
     * Map the given PartnerLink <code>QName</code> to the given WSDL SFID.
     *
     * @param key PartnerLink <code>QName</code>.
     * @param wsdlSFID WSDL SFID to be mapped to the given partnere link.
     */
    public void mapPtLinkAndWsdl(QName key, String wsdlSFID) {
		List<String> wsdlList = null;

		// The SFID is appended to the key's list, so duplicates are kept. The first SFID for a key
		// creates its list.
		if (partnerLinkWsdlMap.containsKey(key)) {
			wsdlList = partnerLinkWsdlMap.get(key);
		} else {
			wsdlList = new ArrayList<String>();
		}
		wsdlList.add(wsdlSFID);
		partnerLinkWsdlMap.put(key, wsdlList);
    }

    /**
     * Return a list of mapped WSDL SFIDs based on the given PartnerLink <code>QName</code>.
     * @param key PartnerLink <code>QName</code>.
     * @return List mapped WSDL SFIDs.
     */
    public List<String> getMappedWsdlsByPartnerLink(QName key) {
		// Returns the live list, or null for an unknown link, never an empty list.
		if (partnerLinkWsdlMap.containsKey(key)) {
	  		return partnerLinkWsdlMap.get(key);
		} else {
	  		return null;
		}
    }

    /**
     * Clean the PartnerLink to WSDL map.
     */
    public void clearPartnerLinkWsdlMap() {
		partnerLinkWsdlMap.clear();
    }

    /**
     * Add the list of <code>Binding</code>s to the WSDL SFID.
     *
     * @param keySFID WSDL SFID.
     * @param bindingList List of <code>Binding</code>s.
     */
    public void addWsdlBindings(String keySFID, List<Binding> bindingList) {
		// A later call for the same SFID replaces the earlier list.
		wsdlBindingsMap.put(keySFID, bindingList);
    }

    /**
     * Get the list of <code>Binding</code>s to the WSDL SFID.
     *
     * @param keySFID WSDL SFID.
     */
    public List<Binding> getWsdlBindings(String keySFID) {
		if (wsdlBindingsMap.containsKey(keySFID)) {
			return wsdlBindingsMap.get(keySFID);
		} else {
			return null;
		}
    }

    /**
     * Clean the WSDL bindings map.
     */
    public void clearWsdlBindings() {
		wsdlBindingsMap.clear();
    }

    /**
     * Get all the introspected <code>Entity</code> objects.
     *
     * @return Entity Array of <code>Entity</code> objects.
     */
    public Entity[] getAllArtifactEntities() {
		// Returns a copy in an array; changing it does not affect the map.
		return artifactEntityMap.values().toArray(new Entity[0]);
    }

    /**
     * Remove the given <code>Entity</code>.
     *
     * @param pEntity <code>Entity</code> to be removed.
     */
    public void removeArtifactEntity(final Entity pEntity) {
	    // Removes only the first entry whose value equals pEntity. Returning straight after the
	    // remove is what keeps this iterator from failing on a changed map. A null pEntity throws
	    // NullPointerException.
	    Iterator<String> lIt = artifactEntityMap.keySet().iterator();
		while( lIt.hasNext() ) {
			String lFingerprint = lIt.next();
			Entity lEntity = artifactEntityMap.get( lFingerprint );
			if ( pEntity.equals( lEntity ) ) {
				artifactEntityMap.remove( lFingerprint );
				return;
			}
		}
    }

    /**
     * Get the number of <code>Entity</code>s introspected.
     * @return int The number of <code>Entity</code>s introspected.
     */
    public int getArtifactEntitiesSize() {
		return artifactEntityMap.size();
    }

    /**
     * Remove all introspected <code>Entity</code> objects.
     */
    public void removeAllArtifactEntities() {
        if(!artifactEntityMap.isEmpty()){
            artifactEntityMap.clear();
            artifactEntityMap=null;
            // After the first non-empty clear, the map becomes a Hashtable. From then on, null
            // fingerprints or entities throw NullPointerException, where the first HashMap
            // accepted them.
            artifactEntityMap = new Hashtable<String, Entity>();
	    }
        if (!uriSfidMap.isEmpty()) {
            uriSfidMap.clear();
            uriSfidMap=null;
            uriSfidMap = new Hashtable<URI, String>();
		}
    }

    /**
     * Clear the uri internal name map and the internal name process service map.
     */
    public void clearMaps(){
        if ( ( mUriInternalNameMap.isEmpty() ) == false ) {
            mUriInternalNameMap.clear();
            mUriInternalNameMap = null;
            // Each map is replaced, not only emptied, so a map obtained earlier from
            // getURIInternalNameMap or getProcessServiceMap no longer sees new entries. The new
            // Hashtables reject null keys and values.
            mUriInternalNameMap = new Hashtable<URI, String>();
	    }
        if ( ( mInternalNameProcessServiceMap.isEmpty() ) == false ) {
            mInternalNameProcessServiceMap.clear();
            mInternalNameProcessServiceMap = null;
            mInternalNameProcessServiceMap = new Hashtable<String, String>();
		}
	}

    /**
     * Loads the contents of the given location into a byte array. If any error
     * occurs, a <code>MetadataIntrospectionException</code> is thrown.
     *
     * @param srcURI The file to convert to bytes.
     * @return A byte array containing the binary file contents.
     * @throws Exception If the conversion fails.
     */
    public byte[] loadBytesFromURI(URI srcURI) throws Exception {
		try {
			// A relative URI cannot become a URL and fails here, reported as
			// MetadataIntrospectionException.
			URL url = srcURI.toURL();
			return FileUtils.readURLAsBinary(url);
		} catch (Exception e) {
			throw new MetadataIntrospectionException("Unable to read file: " + srcURI, e);
		}
    }

    /**
     * Shuts down the current <code>MetadataManager</code> instance after
     * call <code>shutdown()</code> on the <code>MetadataWriter</code> instance.
     */
    public void shutdown() {
		if (writer != null) {
	   	 	writer.shutdown();
	   	 	// The writer is dropped after shutdown, so a second call, such as from the hook after
	   	 	// start has finished, does nothing.
	   	 	writer = null;
		}
	}


    /**
     * Get the flag if the <code>MetadataManager</code> has being started.
     * @return boolean True if it was started, otherwise false.
     */
	public boolean isStarted() {
		return started;
	}

     /**
     * Clears all Maps and lists in the <code>MetadataManager</code>.
     */
	public void clearAllMaps() {
		// Unlike start, this leaves the connection cache, the plugins and the files marked for
		// deletion untouched.
		clearMaps();
		clearPartnerLinkWsdlMap();
		clearWsdlBindings();
		removeAllArtifactEntities();
	}

    /**
     * ShutdownHook class that can be used to clean up resources.
     */
    private static class ShutdownHook extends Thread {
        /**
         * Shuts down the current <code>MetadataManager</code> instance, if any.
         */
    	@Override
    	public void run() {
			// The hook acts on whatever instance is current when the JVM exits and only shuts down
			// its writer.
			if ( metadataManager != null )
				metadataManager.shutdown();
    	}
    }
}
