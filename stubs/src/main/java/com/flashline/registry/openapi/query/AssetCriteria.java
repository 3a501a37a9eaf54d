// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * Asset query; all criteria are ANDed, unset ones do not filter.
 */
public class AssetCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	private SearchTerm[] searchTerms;
	private long assetTypeCriteria;
	private String nameCriteria;
	private String exactMatchCriteria;
	private String UUIDCriteria;
	private String[] SFIDCriteria;

	public SearchTerm[] getSearchTerms() { return searchTerms; }
	public void setSearchTerms(SearchTerm[] searchTerms) { this.searchTerms = searchTerms; }
	public long getAssetTypeCriteria() { return assetTypeCriteria; }
	public void setAssetTypeCriteria(long assetTypeCriteria) { this.assetTypeCriteria = assetTypeCriteria; }
	public String getNameCriteria() { return nameCriteria; }
	public void setNameCriteria(String nameCriteria) { this.nameCriteria = nameCriteria; }
	public String getExactMatchCriteria() { return exactMatchCriteria; }
	public void setExactMatchCriteria(String exactMatchCriteria) { this.exactMatchCriteria = exactMatchCriteria; }
	public String getUUIDCriteria() { return UUIDCriteria; }
	public void setUUIDCriteria(String UUIDCriteria) { this.UUIDCriteria = UUIDCriteria; }
	public String[] getSFIDCriteria() { return SFIDCriteria; }
	public void setSFIDCriteria(String[] SFIDCriteria) { this.SFIDCriteria = SFIDCriteria; }
}
