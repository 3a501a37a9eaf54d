// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * An asset type.
 */
public class AssetType implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;
	private String name;
	private String UUID;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUUID() { return UUID; }
	public void setUUID(String UUID) { this.UUID = UUID; }
}
