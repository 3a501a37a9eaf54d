// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A metadata entry of an asset, without its content.
 */
public class MetadataEntrySummary implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;
	private String entityTypeDef;
	private long entityID;
	private String entryType;
	private String name;
	private String[] tags;
	private String SFID;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
	public String getEntityTypeDef() { return entityTypeDef; }
	public void setEntityTypeDef(String entityTypeDef) { this.entityTypeDef = entityTypeDef; }
	public long getEntityID() { return entityID; }
	public void setEntityID(long entityID) { this.entityID = entityID; }
	public String getEntryType() { return entryType; }
	public void setEntryType(String entryType) { this.entryType = entryType; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String[] getTags() { return tags; }
	public void setTags(String[] tags) { this.tags = tags; }
	public String getSFID() { return SFID; }
	public void setSFID(String SFID) { this.SFID = SFID; }
}
