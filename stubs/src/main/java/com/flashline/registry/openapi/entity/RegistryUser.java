// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A user.
 */
public class RegistryUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
}
