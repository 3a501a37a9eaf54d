package com.oracle.oer.sync.framework.impl;

import com.flashline.registry.openapi.entity.Asset;
import com.oracle.oer.sync.framework.MetadataEntityWriter;
import com.oracle.oer.sync.framework.MetadataWriter;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.model.Relationship;
import com.oracle.oer.sync.plugin.writer.oer.OERWriter;

import java.util.Date;

/**
 * Default entity writer. Writes an entity through the {@link OERWriter} and, the first time it is
 * written, the abstract entities related to it (recursively). Related artifacts are left to the
 * writer's own passes. Subclasses hook into the two protected methods.
 */
public class MetadataEntityWriterImpl implements MetadataEntityWriter {

	public void write(Entity assetEntity, MetadataWriter writer, Date referenceDate) throws Exception {
		OERWriter oerWriter = (OERWriter) writer;
		if (assetEntity instanceof ArtifactEntity) {
			createArtifactEntity((ArtifactEntity) assetEntity, oerWriter, referenceDate);
		} else {
			createAbstractEntity((AbstractEntity) assetEntity, oerWriter, referenceDate);
		}
	}

	protected Asset createArtifactEntity(ArtifactEntity entity, OERWriter oerWriter, Date publishedDate)
		throws Exception {
		boolean fresh = !oerWriter.isWritten(entity);
		Asset result = oerWriter.writeArtifact(entity, publishedDate);
		if (fresh) {
			writeRelatedAbstracts(entity, oerWriter, publishedDate);
		}
		return result;
	}

	protected Asset createAbstractEntity(AbstractEntity entity, OERWriter oerWriter, Date publishedDate)
		throws Exception {
		boolean fresh = !oerWriter.isWritten(entity);
		Asset result = oerWriter.writeAbstract(entity, publishedDate);
		if (fresh) {
			writeRelatedAbstracts(entity, oerWriter, publishedDate);
		}
		return result;
	}

	/**
	 * Goes through this.createAbstractEntity, so an overriding subclass sees every abstract asset.
	 */
	private void writeRelatedAbstracts(Entity entity, OERWriter oerWriter, Date publishedDate) throws Exception {
		for (Relationship r : entity.getRelationships()) {
			Entity target = r.getRelatedTo();
			if (target instanceof AbstractEntity && !oerWriter.isWritten(target)) {
				createAbstractEntity((AbstractEntity) target, oerWriter, publishedDate);
			}
		}
	}
}
