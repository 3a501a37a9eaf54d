package com.oracle.oer.sync.framework.impl;

import com.flashline.registry.openapi.base.OpenAPIException;
import com.flashline.util.FileUtils;
import com.flashline.util.StringUtils;
import com.oracle.oer.integration.harvester.HarvesterSettings;
import com.oracle.oer.integration.harvester.RemoteQuery;
import com.oracle.oer.integration.harvester.productReader.ProductReaderDocument;
import com.oracle.oer.integration.harvester.remoteReader.RemoteReaderDocument;
import com.oracle.oer.integration.harvester.starter.Starter;
import com.oracle.oer.integration.harvester.starter.StarterDocument;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.PluginManager;
import com.oracle.oer.sync.framework.ProductReader;
import com.oracle.oer.sync.framework.RemoteReader;
import com.oracle.oer.sync.plugins.Plugin;
import com.oracle.oer.sync.plugins.PluginDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DefaultPluginManager implements PluginManager {
    private MetadataLogger logger = MetadataManager.getLogger(DefaultPluginManager.class);

    private File pluginDir;

    private HarvesterSettings settings;

    // combine File Type + Namespace to try and ensure that we process each file correctly (only one introspector can handle a file)
    private Map<String, List<Plugin>> pluginsByFileType = new HashMap<String, List<Plugin>>();
    private Map<String, Plugin> pluginsByXMLNamespace = new HashMap<String, Plugin>();
    private Map<String, Plugin> pluginsByAssetType = new HashMap<String, Plugin>();
    private Map<String, Plugin> pluginsByName = new HashMap<String, Plugin>();
    private Map<String, Plugin> pluginsByIntrospectorClass = new HashMap<String, Plugin>();
    private Map<String, RemoteReader> remoteReadersByName = new HashMap<String, RemoteReader>();
    private List<ProductReader> productReaders = new ArrayList<ProductReader>();

    /**
     * Create a Plugin Manager using the given IntrospectorHome.
     * 
     * @param pIntrospectorHome Path to the Introspector Home directory. Must already exist.
     * @param settings Harvester Settings
     * @throws Exception if the plugin directory doesn't exist or is empty
     */
    public DefaultPluginManager(File pIntrospectorHome, HarvesterSettings settings) throws Exception {
	this.pluginDir = new File(pIntrospectorHome.getAbsolutePath() + "/plugins");
	this.settings = settings;

	// The directory must exist and contain at least one entry. Subdirectories and files with other
	// suffixes are ignored, and suffixes match case-insensitively.
	if (pluginDir.exists() == false)
	    throw new Exception("The Harvester Plugin Directory " + pluginDir + " doesn't exist.");

	File[] files = pluginDir.listFiles();

	if (files == null || files.length < 1)
	    throw new Exception("The Harvester Plugin Directory " + pluginDir + " is empty.");

	for (int i = 0; i < files.length; i++) {
	    File file = files[i];

	    if (file.isFile() == false)
		continue;

	    String filename = file.getName().toLowerCase();

	    if (filename.endsWith(".introspector")) {
		processIntrospector(file);
	    } else if (filename.endsWith(".productreader")) {
		processProductReader(file);
	    } else if (filename.endsWith(".remotereader")) {
		processRemoteReader(file);
	    } else if (filename.endsWith(".starter")) {
		processStarter(file);
	    }
	}
    }

    /**
     * Registers an introspector plugin found within the plugin directory.
     * 
     * @param pFile Introspector Harvester Plugin file.
     */
    private void processIntrospector(File pFile) throws MetadataIntrospectionException {
	try {
	    PluginDocument doc = PluginDocument.Factory.parse(pFile);
	    Plugin plugin = doc.getPlugin();

	    if (StringUtils.isEmpty(plugin.getName()) || plugin.getFileTypeArray() == null || StringUtils.isEmpty(plugin.getIntrospector())
		    || StringUtils.isEmpty(plugin.getAssetTypeUUID()))
		throw new Exception("Harvester Plugin is not configured properly: " + pFile);

	    // Registration happens only after validation. Name and asset type keys are lowercased for
	    // case-insensitive lookup; namespace and introspector class keys are not. A later plugin
	    // with the same key replaces an earlier one, while file type lists accumulate.
	    pluginsByName.put(plugin.getName().toLowerCase(), plugin);

	    String assetType = MetadataManager.getInstance().putAssetType(plugin.getAssetTypeUUID());
	    plugin.setAssetType(assetType);

	    pluginsByAssetType.put(assetType.toLowerCase(), plugin);

	    pluginsByIntrospectorClass.put(plugin.getIntrospector(), plugin);

	    for (String namespace : plugin.getXmlNamespaceArray()) {
		pluginsByXMLNamespace.put(namespace, plugin);
	    }

	    for (String fileType : plugin.getFileTypeArray()) {
		fileType = fileType.toLowerCase();

		List<Plugin> results = pluginsByFileType.get(fileType);

		if (results == null) {
		    results = new ArrayList<Plugin>();

		    pluginsByFileType.put(fileType, results);
		}

		results.add(plugin);
	    }
	} catch (OpenAPIException oe) {
	    throw new MetadataIntrospectionException(oe);
	} catch (Exception e) {
	    // Asset type lookup failures are wrapped without the extra file message, so the original
	    // text stays the outermost message. Any failure here propagates out of the constructor and
	    // aborts it. Reader and starter files are different: they are only logged and skipped.
	    if (e.getMessage() != null && e.getMessage().indexOf("Unable to find asset type") >= 0) {
		throw new MetadataIntrospectionException(e);
	    } else {
		throw new MetadataIntrospectionException("Unable to read plugin file: " + pFile, e);
	    }
	}
    }

    /**
     * Registers a Product Reader plugin found within the plugin directory.
     * 
     * @param pFile ProductReader Harvester Plugin file.
     */
    private void processProductReader(File pFile) throws MetadataIntrospectionException {
	try {
	    ProductReaderDocument doc = ProductReaderDocument.Factory.parse(pFile);
	    com.oracle.oer.integration.harvester.productReader.ProductReader reader = doc.getProductReader();

	    String name = reader.getName();
	    String readerClass = reader.getReaderClass();

	    if (StringUtils.isEmpty(name) || StringUtils.isEmpty(readerClass))
		throw new Exception("Harvester ProductReader is not configured properly: " + pFile);

	    // The class needs a public no-argument constructor and must implement ProductReader.
	    // Otherwise the file is logged and skipped.
	    ProductReader readerImpl = (ProductReader) (Class.forName(readerClass)).newInstance();

	    productReaders.add(readerImpl);
	} catch (Throwable e) {
	    logger.warn("Unable to initialize harvester plugin: " + pFile);
	}
    }

    /**
     * Registers a Remote Reader plugin found within the plugin directory.
     * 
     * @param pFile RemoteReader Harvester Plugin file.
     */
    private void processRemoteReader(File pFile) throws MetadataIntrospectionException {
	try {
	    RemoteReaderDocument doc = RemoteReaderDocument.Factory.parse(pFile);
	    com.oracle.oer.integration.harvester.remoteReader.RemoteReader reader = doc.getRemoteReader();

	    String name = reader.getName();
	    String readerClass = reader.getReaderClass();

	    if (StringUtils.isEmpty(name) || StringUtils.isEmpty(readerClass))
		throw new Exception("Harvester RemoteReader is not configured properly: " + pFile);

	    RemoteReader readerImpl = (RemoteReader) (Class.forName(readerClass)).newInstance();

	    remoteReadersByName.put(name, readerImpl);
	} catch (Throwable e) {
	    logger.warn("Unable to initialize harvester plugin file: " + pFile);
	}
    }

    /**
     * Registers a Starter plugin found within the plugin directory.
     * 
     * @param pFile Starter Harvester Plugin file.
     */

    private void processStarter(File pFile) throws MetadataIntrospectionException {
	try {
	    StarterDocument doc = StarterDocument.Factory.parse(pFile);
	    Starter starter = doc.getStarter();

	    String name = starter.getName();
	    String starterClass = starter.getStarterClass();

	    if (StringUtils.isEmpty(name) || StringUtils.isEmpty(starterClass))
		throw new Exception("Harvester Starter is not configured properly: " + pFile);

	    com.flashline.util.Starter starterImpl = (com.flashline.util.Starter) (Class.forName(starterClass)).newInstance();

	    RemoteQuery remoteQuery = null;

	    if (settings.getQuery() != null) {
		remoteQuery = settings.getQuery().getRemoteQuery();
	    }

	    // The starter runs immediately during construction. It receives the plugin directory, the
	    // MDS settings file and the remote query, which is null when the settings carry no query.
	    starterImpl.start(new Object[] { pluginDir, settings.getMdsSettingsFile(), remoteQuery });
	} catch (Throwable e) {
	    logger.warn("Unable to initialize harvester plugin file: " + pFile);
	}
    }

    /**
     * Returns the plugin that would be used to introspect the file represented by the provided object. The result could be null if no appropriate introspector can be found or if more than one introspector can handle the file represented
     * by this object.
     * 
     * @param pFile URI representing the file we need to introspect
     * @return Plugin that can introspect the file or null if 0 or > 1 plugins are available
     */
    @Override
    public Plugin getPluginByFileURI(URI pFile) {
	// The lookup key is "." plus the lowercased extension, so "Orders.WSDL" becomes ".wsdl". It
	// only matches file types that were registered with a leading dot.
	String extension = "." + FileUtils.getExtension(pFile);

	List<Plugin> results = pluginsByFileType.get(extension.toLowerCase());

	// Exactly one plugin for the extension wins without opening the file. With zero or several,
	// the file is parsed to find the namespace of its root element.
	if (results != null && results.size() == 1) // done
	    return results.get(0);

	// else we need to try and resolve introspectors based on XML namespace - we can't assume that just because we didn't fail to find 1 introspector, it's appropriate
	String namespace = getXMLNamespace(pFile);

	// If a namespace is found, only a plugin registered for that exact namespace is returned. The
	// extension candidates are not consulted, so an unregistered namespace yields null.
	if (namespace != null && namespace.length() > 0) {
	    Plugin result = pluginsByXMLNamespace.get(namespace);

	    if (result != null)
		return result;
	} else if (results != null) { // didn't find a namespace but there is a generic namespace (i.e. always valid) plugin for this file

	    // With no namespace, or when parsing failed, the first candidate that lists an empty
	    // namespace entry is chosen. The order of candidates follows the order in which plugin
	    // files were listed.
	    for (Plugin result : results) {
		for (String resultNamespace : result.getXmlNamespaceArray()) {
		    if (resultNamespace.isEmpty()) {
			return result;
		    }
		}
	    }
	}

	return null;
    }

    @Override
    public List<Plugin> getPluginsByFileName(String pFileName) {
	String extension = "." + FileUtils.getExtension(pFileName);

	List<Plugin> results = pluginsByFileType.get(extension.toLowerCase());

	List<Plugin> lPlugins = new ArrayList<Plugin>();
	if (results != null) {
	    // only the first plugin whose first file name matches is returned
	    for (Plugin lResult : results) {
		// The whole file name is compared case-sensitively with the plugin's first file name only.
		// At most one plugin is returned, and an empty list rather than null when nothing matches.
		if (lResult.getFileNameArray().length > 0) {
		    if (pFileName.equals(lResult.getFileNameArray()[0])) {
			lPlugins.add(lResult);
			break;
		    }
		}
	    }
	}
	return lPlugins;
    }

    /**
     * Attempts to close all plugins.
     * 
     */
    @Override
    public void closePlugins() {
	// attempt to close each introspector
	for (Plugin plugin : pluginsByName.values()) {
	    String introspectorClassName = plugin.getIntrospector();

	    try {
		Class introspectorClass = Class.forName(introspectorClassName);

		Method closeMethod = introspectorClass.getMethod("close");

		// Only a public static no-argument close is invoked; the receiver passed to invoke is
		// ignored for static methods. Introspectors without one are skipped silently.
		if (closeMethod != null && Modifier.isStatic(closeMethod.getModifiers())) // only close if have static close method
		    closeMethod.invoke(introspectorClass);
	    } catch (NoSuchMethodException e) { // no static close method
	    } catch (ClassNotFoundException e) { // shouldn't happen based on register code, bail
	    } catch (Exception e) {
		logger.warn("Unable to close Plugin: " + plugin.getName(), e);
	    }
	}
    }

    /**
     * Returns the XML Namespace URI represented by the provided file. Will return null if the namespace (i.e. root element) could not be determined.
     * 
     * @param pFile URI representing the file we need to introspect
     * @return String representing the XML namespace
     */
    private String getXMLNamespace(URI pFile) {
	try (InputStream is = FileUtils.openStream(pFile.toURL())) {

	    Document doc = createDocument(is);

	    if (doc == null || doc.getRootElement() == null)
		return null;

	    // A root element without a namespace gives an empty string. The caller treats that the
	    // same as null.
	    return doc.getRootElement().getNamespaceURI();
	} catch (Exception e) {
	    // Any failure to open or parse the file means "no namespace" rather than an error.
	    logger.debug("Unable to parse XML file for namespace: " + pFile, e);

	    return null;
	}
    }

    /**
     * Create an XML Document from the given InputStream. Errors result in a null return.
     * 
     * @param pStream The InputStream to parse into a document.
     * @return Document that was parsed from the provided InputStream
     */
    private Document createDocument(InputStream pStream) {
	SAXBuilder lBuilder = new SAXBuilder();
	InputStreamReader lReader = null;

	try {
	    // Decoding uses the platform default charset.
	    lReader = new InputStreamReader(pStream);
	    lBuilder.setValidation(false);
	    lBuilder.setIgnoringElementContentWhitespace(true);
	    // do not resolve external entities or DTDs
	    lBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    lBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    lBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    return lBuilder.build(lReader);

	} catch (IOException ioe) {
	    logger.debug("error parsing xml");
	    return null;
	} catch (JDOMException jde) {
	    logger.debug("error parsing xml");
	    return null;
	}
    }

    /**
     * Returns the plugin, if one exists, associated with the given asset type.
     * 
     * @param pType String representing the asset type we're searching for
     * @return Plugin if one exists for this asset type or null if none can be found
     */
    @Override
    public Plugin getPluginByAssetType(String pType) {
	// A null argument throws NullPointerException.
	return pluginsByAssetType.get(pType.toLowerCase());
    }

    /**
     * Returns the plugin, if one exists, associated with the given plugin name.
     * 
     * @param pName String representing the name of the plugin
     * @return Plugin if one exists for this name or null if none can be found
     */
    @Override
    public Plugin getPluginByName(String pName) {
	return pluginsByName.get(pName.toLowerCase());
    }

    /**
     * Returns the plugin, if one exists, associated with a given XML namespace.
     * 
     * @param pNamespace String representing the URI of the XML namespace
     * @return Plugin if one exists for this namespace or null if none can be found
     */
    @Override
    public Plugin getPluginByNamespace(String pNamespace) {
	return pluginsByXMLNamespace.get(pNamespace);
    }

    /**
     * Returns the plugin, if one exists, with the given introspector class.
     * 
     * @param pClass Introspector Class we're interested in
     * @return Plugin if one exists for this introspector class or null if none can be found
     */
    @Override
    public Plugin getPluginByIntrospectorClass(Class pClass) {
	return pluginsByIntrospectorClass.get(pClass.getName());
    }

    @Override
    public List<Plugin> getPluginsByFileType(String pFileType) {
	// The key is used as given, so callers must pass the lowercased, dot-prefixed form. Returns
	// null when no plugin handles the type.
	return pluginsByFileType.get(pFileType);
    }

    @Override
    public ProductReader getProductReader(URI fileURI) {
	// The first reader in registration order that accepts the URI wins.
	for (ProductReader reader : productReaders) {
	    if (reader.accepts(fileURI)) {
		return reader;
	    }
	}

	return null;
    }

    @Override
    public RemoteReader getRemoteReader(String remoteProduct) {
	// The name match is case-sensitive, unlike getPluginByName.
	return remoteReadersByName.get(remoteProduct);
    }
}
