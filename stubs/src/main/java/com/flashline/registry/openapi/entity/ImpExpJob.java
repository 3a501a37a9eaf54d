// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * An import job.
 */
public class ImpExpJob implements Serializable {
	private static final long serialVersionUID = 1L;

	private long ID;
	private String state;
	private String errorMsg;

	public long getID() { return ID; }
	public void setID(long ID) { this.ID = ID; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getErrorMsg() { return errorMsg; }
	public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
}
