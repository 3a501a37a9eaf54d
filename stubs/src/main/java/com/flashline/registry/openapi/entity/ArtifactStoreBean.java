// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * An artifact store.
 */
public class ArtifactStoreBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
