package com.oracle.oer.sync.framework;

import com.oracle.oer.sync.model.Entity;

import java.util.List;
import java.util.Set;

/**
 * Persists the introspected entities to target OER and/or Local.
 * 
 *
 */
public interface MetadataWriter {
	/**
	 * Use the writer to persist the entities.
	 * @param entities Entities to persist.
	 * @throws Exception if an error occurs persisting.
	 */
	public void write(List<Set<Entity>> entities) throws Exception;
	
	/**
	 * Releases the resources held by the writer.
	 */
	public void shutdown();
}
