// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * Department query: all departments.
 */
public class DepartmentCriteria implements Serializable {
	private static final long serialVersionUID = 1L;
}
