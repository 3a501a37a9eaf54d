// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A fingerprint of an asset.
 */
public class SFIDInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String SFIDValue;
	private long fileInfoID;

	public String getSFIDValue() { return SFIDValue; }
	public void setSFIDValue(String SFIDValue) { this.SFIDValue = SFIDValue; }
	public void setType(String type) { }
	public void setSource(String source) { }
	public void setFileInfoID(long fileInfoID) { this.fileInfoID = fileInfoID; }
}
