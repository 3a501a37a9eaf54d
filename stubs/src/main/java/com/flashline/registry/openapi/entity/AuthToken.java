// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A session token.
 */
public class AuthToken implements Serializable {
	private static final long serialVersionUID = 1L;

	private String token;

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
}
