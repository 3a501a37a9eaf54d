package com.oracle.oer.sync.framework;

import com.oracle.oer.sync.plugins.Plugin;

import java.net.URI;
import java.util.List;

/**
 * The <code>PluginManager</code> interface is used to obtain plugins for
 * each respective product.
 *
 */
public interface PluginManager {

	/**
	 * Get the plugin that is associated with the file URI.
	 * @param fileUri
	 * @return the plugin that is associated with the file URI.
	 */
	public Plugin getPluginByFileURI(URI fileUri);
	 /**
	  * Unlike getPluginByFileURI and getPluginByName, these return lists, so one file type or name
	  * may map to several plugins.
	  */
	 public List<Plugin> getPluginsByFileType(String filetype);
	 public List<Plugin> getPluginsByFileName(String fileName);

	/**
	 * Get the plugin that is associated with the name.
	 * @param name the plugin name
	 * @return the plugin that is associated with the name.
	 */
	public Plugin getPluginByName(String name);

	/**
	 * Get the plugin associated with the name space.
	 * @param namespace 
	 * @return the plugin associated with the namespace.
	 */
	public Plugin getPluginByNamespace(String namespace);


	/**
	 * Get the plugin associated with the deployment asset type.
	 * @param assetType 
	 * @return the plugin associated with the asset type.
	 */
	public Plugin getPluginByAssetType(String assetType);

	/**
	 * Get the kind of remote reader of the given plugin
	 * 
	 * @param pluginType type of the plugin.
	 * @return object for reading the product.
	 */
	public RemoteReader getRemoteReader(String pluginType);

	/**
	 * Get the reader that can read the given URI.
	 * 
	 * @param uri the source to read.
	 * @return object for reading the product.
	 */
	public ProductReader getProductReader(URI uri);

	/**
	 * Get the plugin that is associated with the introspector class.
	 * @param introspectorClass the introspector implementation class
	 * @return the plugin that is associated with the introspector class.
	 */
	public Plugin getPluginByIntrospectorClass(Class introspectorClass);

	/**
	 * Declared without throws, so implementations must report close failures as unchecked
	 * exceptions or not at all.
	 */
	public void closePlugins();
	
}
