package com.oracle.oer.sync.framework;

import com.oracle.oer.sync.model.Entity;

import java.util.Date;

/**
 * A <code>MetadataEntityWriter</code> knows how to write a single entity.
 *
 */
public interface MetadataEntityWriter {
	/**
	 * Write the <code>entity</code> to the target.
	 * @param assetEntity Entity to write.
	 * @param writer writer context.
	 * @param referenceDate date/time reference.
	 * @throws Exception if an error occurs writing.
	 */
	public void write(Entity assetEntity, MetadataWriter writer, Date referenceDate) throws Exception;
}
