// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.entity;

import java.io.Serializable;

/**
 * A suppression setting of a transaction; the harvester passes none.
 */
public class NameValue implements Serializable {
	private static final long serialVersionUID = 1L;
}
