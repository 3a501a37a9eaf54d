// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * Asset type query.
 */
public class AssetTypeCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nameCriteria;
	private String archeTypeCriteria;
	private SearchTerm[] searchTerms;

	public String getNameCriteria() { return nameCriteria; }
	public void setNameCriteria(String nameCriteria) { this.nameCriteria = nameCriteria; }
	public String getArcheTypeCriteria() { return archeTypeCriteria; }
	public void setArcheTypeCriteria(String archeTypeCriteria) { this.archeTypeCriteria = archeTypeCriteria; }
	public SearchTerm[] getSearchTerms() { return searchTerms; }
	public void setSearchTerms(SearchTerm[] searchTerms) { this.searchTerms = searchTerms; }
}
