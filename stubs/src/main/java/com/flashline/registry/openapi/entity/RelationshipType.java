// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A relationship type as carried by an asset: primary IDs are the targets of its outgoing edges, secondary IDs the sources of incoming ones.
 */
public class RelationshipType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private long[] primaryIDs;
	private long[] secondaryIDs;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long[] getPrimaryIDs() { return primaryIDs; }
	public void setPrimaryIDs(long[] primaryIDs) { this.primaryIDs = primaryIDs; }
	public long[] getSecondaryIDs() { return secondaryIDs; }
	public void setSecondaryIDs(long[] secondaryIDs) { this.secondaryIDs = secondaryIDs; }
}
