// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * User query by exact login.
 */
public class UserCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nameCriteria;

	public String getNameCriteria() { return nameCriteria; }
	public void setNameCriteria(String nameCriteria) { this.nameCriteria = nameCriteria; }
}
