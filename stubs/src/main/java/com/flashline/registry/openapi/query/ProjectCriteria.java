// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * Project query.
 */
public class ProjectCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nameCriteria;
	private String exactMatchCriteria;

	public String getNameCriteria() { return nameCriteria; }
	public void setNameCriteria(String nameCriteria) { this.nameCriteria = nameCriteria; }
	public String getExactMatchCriteria() { return exactMatchCriteria; }
	public void setExactMatchCriteria(String exactMatchCriteria) { this.exactMatchCriteria = exactMatchCriteria; }
}
