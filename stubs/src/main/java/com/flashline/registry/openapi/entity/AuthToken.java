// Stand-in for the client API of the repository server (which cannot be had here).
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A session token.
 */
public class AuthToken implements Serializable {
	private static final long serialVersionUID = 1L;

	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
