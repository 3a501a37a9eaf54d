/*
 * Opens a transaction while the repository is reachable, then stops the repository and expects
 * commit, rollback and a fresh begin each to fail with MetadataIntrospectionException.
 */
package com.oracle.oer.sync.plugin.writer.oer;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

import com.oracle.oer.sync.HarvestTestBase;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataManager;

/** The writer's transaction calls against the repository stand-in. */
public class ALERFacadeTest extends HarvestTestBase {

	@Test
	public void transactionCallsFailWhenTheRepositoryCannotBeReached() throws Exception {
		ALERFacade facade = new ALERFacade(MetadataManager.sanitizeURI(url()), "admin", "admin");
		facade.beginTx(null);
		repository.stop();
		assertThrows(MetadataIntrospectionException.class, facade::commitTx);
		assertThrows(MetadataIntrospectionException.class, facade::rollback);
		assertThrows(MetadataIntrospectionException.class, () -> facade.beginTx(null));
	}
}
