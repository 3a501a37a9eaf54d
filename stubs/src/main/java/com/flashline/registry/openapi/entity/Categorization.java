// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A value of a categorization type; the recursive name joins root to leaf with "/".
 */
public class Categorization implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;
	private long typeID;
	private String name;
	private String recursiveName;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
	public long getTypeID() { return typeID; }
	public void setTypeID(long typeID) { this.typeID = typeID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getRecursiveName() { return recursiveName; }
	public void setRecursiveName(String recursiveName) { this.recursiveName = recursiveName; }
}
