// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * Identity of an asset, as asset queries return it.
 */
public class AssetSummary implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;
	private String name;
	private long typeID;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getTypeID() { return typeID; }
	public void setTypeID(long typeID) { this.typeID = typeID; }
}
