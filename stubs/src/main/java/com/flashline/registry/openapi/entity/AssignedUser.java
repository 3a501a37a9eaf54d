// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A user assigned to an asset.
 */
public class AssignedUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private long userID;

	public long getUserID() { return userID; }
	public void setUserID(long userID) { this.userID = userID; }
}
