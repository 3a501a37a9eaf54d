package com.oracle.oer.sync.framework;

import com.oracle.oer.sync.model.Entity;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

/**
 * Reads and initializes a list of entities.
 * 
 *
 */
public interface MetadataReader extends Closeable {
	/**
	 * Reads the metadata.
	 * @return List of Set object.  The List is ordered from least dependent entities
	 * to increasingly dependent entities.  The Set in any array element are monadic.
	 * @throws Exception if metadata introspection fails.
	 */
	public List<Set<Entity>> read() throws Exception;
}
