package com.oracle.oer.sync.framework;

import com.oracle.oer.sync.model.Entity;

import java.net.URI;

/**
 * A {@code MetadataIntrospector} wraps a third party metadata introspection utility.
 * Example: XMLBeans, wadl2java, avrogen, etc.
 * 
 */
public interface MetadataIntrospector {
	/**
	 * Perform the introspection.  Retrieve the entity that represents
	 * the base entity for this metadata unit.  This entity will include all
	 * of its child entities as well.  Access to the third party metadata
	 * lives in this method.
	 * @param deploymentUri could be a versioned file, external repo, etc.
	 * @return Entity
	 * @throws Exception if an error occurs accessing metadata or introspecting.
	 */
	public Entity introspect(URI deploymentUri) throws Exception;
}
