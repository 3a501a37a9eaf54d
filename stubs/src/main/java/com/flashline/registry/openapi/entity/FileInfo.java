// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A file of an asset.
 */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String relativeUri;
	private String URI;
	private String downloadURI;

	public void setName(String name) { this.name = name; }
	public void setRelativeUri(String relativeUri) { this.relativeUri = relativeUri; }
	public String getURI() { return URI; }
	public void setURI(String URI) { this.URI = URI; }
	public String getDownloadURI() { return downloadURI; }
	public void setDownloadURI(String downloadURI) { this.downloadURI = downloadURI; }
}
