// Stand-in for the client API of the repository server (which cannot be had here).
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * Department query: all departments.
 */
public class DepartmentCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

}
