/*
 * Harvests schema files and checks the assets the harvest leaves behind. The first test harvests a
 * file directly and checks its description, its artifact relations to the schemas it imports or
 * includes, and a stored entry. The second reads a CDATA-wrapped schema through an artifact store,
 * and that asset is named with its namespace.
 */
package com.oracle.oer.sync.plugin.artifact.xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import com.flashline.registry.openapi.entity.Asset;
import com.oracle.oer.sync.HarvestTestBase;

public class XSDHarvestTest extends HarvestTestBase {

	@Test
	public void relatesImportedAndIncludedSchemas() throws Exception {
		String log = harvest("-file", "src/test/resources/xsd/orders.xsd");
		// The log is passed as the assertion message, so a failure shows the whole harvest output.
		assertTrue(log, log.contains("Successfully completed the harvest"));
		Asset orders = asset("XSD Artifact", "orders.xsd");
		assertEquals("Orders schema", orders.getDescription());
		// the import without schemaLocation is skipped
		assertEquals(Set.of(asset("XSD Artifact", "orders-ext.xsd").getID(), asset("XSD Artifact", "echo-types-common.xsd").getID()),
				Set.copyOf(related(orders, "artifact.artifact")));
		assertTrue(entryNames(orders).contains("introspector_store"));
	}

	@Test
	public void cdataWrappedSchemaReadThroughArtifactStore() throws Exception {
		String log = harvest("-artifact_store", "testfiles", "-file", "xsd/wrapped.xsd");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		assertEquals("Wrapped schema", asset("XSD Artifact", "{urn:example:wrapped}wrapped.xsd").getDescription());
	}
}
