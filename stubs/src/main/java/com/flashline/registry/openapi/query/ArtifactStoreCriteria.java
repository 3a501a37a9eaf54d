// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * Artifact store query.
 */
public class ArtifactStoreCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	private String typeCriteria;
	private String hostCriteria;
	private String basepathCriteria;
	private String downloadBasepathCriteria;
	private String versionSpecifier;

	public String getTypeCriteria() { return typeCriteria; }
	public void setTypeCriteria(String typeCriteria) { this.typeCriteria = typeCriteria; }
	public String getHostCriteria() { return hostCriteria; }
	public void setHostCriteria(String hostCriteria) { this.hostCriteria = hostCriteria; }
	public String getBasepathCriteria() { return basepathCriteria; }
	public void setBasepathCriteria(String basepathCriteria) { this.basepathCriteria = basepathCriteria; }
	public String getDownloadBasepathCriteria() { return downloadBasepathCriteria; }
	public void setDownloadBasepathCriteria(String downloadBasepathCriteria) { this.downloadBasepathCriteria = downloadBasepathCriteria; }
	public String getVersionSpecifier() { return versionSpecifier; }
	public void setVersionSpecifier(String versionSpecifier) { this.versionSpecifier = versionSpecifier; }
}
