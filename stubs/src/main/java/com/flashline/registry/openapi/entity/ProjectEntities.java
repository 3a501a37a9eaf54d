// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * The users of a new project.
 */
public class ProjectEntities implements Serializable {
	private static final long serialVersionUID = 1L;

	private String[] leaderIDs;

	public String[] getLeaderIDs() { return leaderIDs; }
	public void setLeaderIDs(String[] leaderIDs) { this.leaderIDs = leaderIDs; }
}
