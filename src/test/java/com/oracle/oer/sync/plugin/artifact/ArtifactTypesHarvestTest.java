/*
 * Harvests sample files of several artifact kinds and checks the asset type, name and
 * relationships each one produces. Names carry the namespace in braces where the file yields one,
 * as in {com.example.orders.model}Order.java, and stay bare otherwise. The JAR case builds a jar
 * on the fly, runs a harvest on its folder only to set up the MetadataManager singleton, then
 * calls the JAR introspector directly on the file.
 */
package com.oracle.oer.sync.plugin.artifact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.flashline.registry.openapi.entity.Asset;
import com.oracle.oer.sync.HarvestTestBase;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.plugin.artifact.jar.JARIntrospector;

/** XSLT, BPMN, XQuery, Java, TopLink and JAR files. */
public class ArtifactTypesHarvestTest extends HarvestTestBase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void xsltRelatesItsMappedWsdlAndXsdAndItsImports() throws Exception {
		String log = harvest("-file", "src/test/resources/bpel11/xsl/Order2Credit.xsl");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		Asset xslt = asset("XSLT Artifact", "{http://example.com/order}Order2Credit.xsl");
		// relatedNames returns a sorted list, so the names are listed alphabetically; the two
		// imported stylesheets have no namespace and keep bare names.
		assertEquals(List.of("base.xsl", "common.xsl", "{http://example.com/credit}Credit.xsd", "{http://example.com/order}OrderProcess.wsdl"),
				relatedNames(xslt, "artifact.artifact"));
	}

	@Test
	public void bpmnFilesOfBothNamespacesGiveTheirProcesses() throws Exception {
		String log = harvest("-file", "src/test/resources/bpmn");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		for (String ns : List.of("Order", "OrderBeta")) {
			// Order maps to OrderFulfilment and OrderBeta to OrderFulfilmentBeta, giving one
			// process per BPMN namespace.
			String name = ns.replace("Order", "OrderFulfilment");
			Asset process = asset("BPMN Process", "{http://example.com/bpmn/" + ns + "}BPMNProcess/" + name);
			assertEquals(List.of("{http://example.com/bpmn/" + ns + "}" + name + ".bpmn"), relatedNames(process, "nonartifact.artifact"));
		}
	}

	@Test
	public void xqueryFilesGiveArtifacts() throws Exception {
		harvest("-file", "src/test/resources/xquery");
		assertEquals("Order2Credit.xquery", asset("XQuery Artifact", "Order2Credit.xquery").getName());
		assertEquals("util.xquery", asset("XQuery Artifact", "util.xquery").getName());
	}

	@Test
	public void javaSourceTakesItsPackageAsNamespace() throws Exception {
		harvest("-file", "src/test/resources/java");
		// asset throws an AssertionError listing all asset names when no match exists, so the
		// lookup alone is the assertion.
		asset("Java Artifact", "{com.example.orders.model}Order.java");
	}

	@Test
	public void toplinkMappingsFileIsNotTakenForAPolicy() throws Exception {
		harvest("-file", "src/test/resources/toplink");
		// The mapping file must come out as a Mapping Artifact; a lookup as Policy Artifact would
		// not find it.
		assertEquals("OrderDB_mappings.xml", asset("Mapping Artifact", "OrderDB_mappings.xml").getName());
	}

	@Test
	public void jarIsIntrospectedDirectly() throws Exception {
		File jar = temp.newFile("orders-model.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("com/example/orders/model/Order.class"));
			// Only the class-file magic number is written; the entry exists so the jar is not
			// empty.
			out.write(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE });
		}
		// The file reader unpacks the archive instead (its entries have no plugin); the harvest sets up the manager.
		harvest("-file", temp.getRoot().getPath());
		// The introspector reads its settings from the manager the harvest just configured, so
		// this line depends on the harvest above having run.
		Entity artifact = new JARIntrospector(MetadataManager.getInstance().getConfigManager()).introspect(jar.toURI());
		assertEquals("JAR Artifact", artifact.getAssetType());
		// The JAR artifact gets no namespace, unlike the other artifact kinds.
		assertNull(artifact.getNamespace());
	}
}
