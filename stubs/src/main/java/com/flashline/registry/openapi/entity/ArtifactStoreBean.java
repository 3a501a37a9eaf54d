// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * An artifact store; the base path is a local directory.
 */
public class ArtifactStoreBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;
	private String name;
	private String type;
	private String host;
	private String basepath;
	private String downloadBasepath;
	private String version;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public String getBasepath() { return basepath; }
	public void setBasepath(String basepath) { this.basepath = basepath; }
	public String getDownloadBasepath() { return downloadBasepath; }
	public void setDownloadBasepath(String downloadBasepath) { this.downloadBasepath = downloadBasepath; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
}
