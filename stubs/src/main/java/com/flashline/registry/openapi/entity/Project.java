// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A project.
 */
public class Project implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private long departmentID;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getDepartmentID() { return departmentID; }
	public void setDepartmentID(long departmentID) { this.departmentID = departmentID; }
}
