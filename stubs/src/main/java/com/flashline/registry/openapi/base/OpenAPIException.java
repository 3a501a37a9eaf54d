// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.base;

import org.apache.axis.AxisFault;

/**
 * A failure the repository reports; the fault string is the message.
 */
public class OpenAPIException extends AxisFault {
	private static final long serialVersionUID = 1L;

	public OpenAPIException(String message) {
		super(message);
	}
}
