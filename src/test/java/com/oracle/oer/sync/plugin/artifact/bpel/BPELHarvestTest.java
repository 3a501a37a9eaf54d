/*
 * Harvests the BPEL 1.1 and 2.0 samples and checks the Business Process and BPEL Artifact assets
 * with their entry-point, partner-link and artifact relationships. The repository is not reset
 * between tests here, so variants copy bpel11 into a temporary folder and rewrite the process
 * namespace first, which gives their assets names distinct from those of the shared sample.
 * assertOrderProcess holds the checks common to every run and returns the BPEL artifact for
 * further checks.
 */
package com.oracle.oer.sync.plugin.artifact.bpel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.flashline.registry.openapi.entity.Asset;
import com.oracle.oer.sync.HarvestTestBase;

public class BPELHarvestTest extends HarvestTestBase {

	private static final String TNS = "http://example.com/bpel/OrderProcess";
	/**
	 * The callback invoke on the client link; the synchronous variant swaps it for a reply so the
	 * client link stays the process's entry point.
	 */
	private static final String CALLBACK = "<invoke partnerLink=\"client\" portType=\"ord:OrderProcessCallback\" operation=\"onResult\" inputVariable=\"output\"/>";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void bpel11ProcessRelatesItsWsdlInterfacesAndTransform() throws Exception {
		String log = harvest("-file", "src/test/resources/bpel11");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		Asset bpel = assertOrderProcess(TNS);
		assertTrue(relatedNames(bpel, "artifact.artifact").contains("{http://example.com/order}Order2Credit.xsl"));
		// The introspector_store entry records each harvested file with a path attribute relative
		// to the process folder.
		String manifest = entry(bpel, "introspector_store");
		for (String path : List.of("xsl/Order2Credit.xsl", "OrderProcess.wsdl", "CreditService.wsdl")) {
			assertTrue(manifest, manifest.contains(" path=\"" + path + "\""));
		}
		String sync = entry(asset("Business Process", "{" + TNS + "}BusinessProcess/OrderProcess"), "syncStore");
		// The syncStore content is escaped XML, so the arrow between port type and operation
		// appears as -&gt;; both invoked operations must appear in this order.
		assertTrue(sync, sync.contains("<Invoked_Operation>CreditPT-&gt;checkCredit</Invoked_Operation>"
				+ "<Invoked_Operation>OrderProcessCallback-&gt;onResult</Invoked_Operation>"));
	}

	@Test
	public void bpel20ProcessRelatesItsWsdlInterfaces() throws Exception {
		String log = harvest("-file", "src/test/resources/bpel20");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		assertOrderProcess("http://example.com/bpel20/OrderProcess");
	}

	@Test
	public void synchronousProcessKeepsItsClientLinkAsEntryPoint() throws Exception {
		File dir = variant("sync");
		// The replacement only takes effect if CALLBACK matches the file text exactly.
		replace(new File(dir, "OrderProcess.bpel"), CALLBACK, "<reply partnerLink=\"client\" portType=\"ord:OrderProcess\" operation=\"process\" variable=\"output\"/>");
		String log = harvest("-file", dir.getPath());
		assertTrue(log, log.contains("Successfully completed the harvest"));
		assertOrderProcess(TNS + "/sync");
	}

	@Test
	public void bpelXmlBesideTheProcessLocatesItsWsdls() throws Exception {
		File dir = variant("bound");
		// The sample carries the deployment descriptor under another name; only this variant
		// renames it to bpel.xml.
		Files.move(dir.toPath().resolve("bpel.xml.optional"), dir.toPath().resolve("bpel.xml"));
		// Only the .bpel file is given, so its WSDLs have to be located through the bpel.xml
		// beside it.
		String log = harvest("-file", new File(dir, "OrderProcess.bpel").getPath());
		assertTrue(log, log.contains("Successfully completed the harvest"));
		assertOrderProcess(TNS + "/bound");
	}

	/** Checks the process, its relationships and the WSDLs of the BPEL artifact in that namespace; returns the artifact. */
	private static Asset assertOrderProcess(String tns) throws Exception {
		Asset bpel = asset("BPEL Artifact", "{" + tns + "}OrderProcess.bpel");
		Asset process = asset("Business Process", "{" + tns + "}BusinessProcess/OrderProcess");
		assertEquals(List.of(bpel.getName()), relatedNames(process, "nonartifact.artifact"));
		// The entry point is the OrderProcess interface and the partner link is CreditPT,
		// whichever BPEL version or variant was harvested.
		assertEquals(List.of("{http://example.com/order}Interface/OrderProcess"), relatedNames(process, "businessprocess.entrypoint"));
		assertEquals(List.of("{http://example.com/credit}Interface/CreditPT"), relatedNames(process, "businessprocess.partnerlink"));
		List<String> artifacts = relatedNames(bpel, "artifact.artifact");
		// containsAll is used because the artifact list may hold more, such as the XSL transform
		// in bpel11.
		assertTrue(artifacts.toString(), artifacts.containsAll(List.of("{http://example.com/credit}CreditService.wsdl", "{http://example.com/order}OrderProcess.wsdl")));
		return bpel;
	}

	/** Copies bpel11/ to a temporary folder and gives the process there its own namespace. */
	private File variant(String name) throws Exception {
		Path from = Paths.get("src/test/resources/bpel11");
		Path to = temp.newFolder(name).toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// The cast lets the stream be used in a for-each loop; the enclosing try closes the
			// stream and its directory handles.
			for (Path p : (Iterable<Path>) files::iterator) {
				// Directories are skipped, so each file's parent folders are created before it is
				// copied.
				if (!Files.isDirectory(p)) {
					Files.createDirectories(to.resolve(from.relativize(p)).getParent());
					Files.copy(p, to.resolve(from.relativize(p)));
				}
			}
		}
		replace(to.resolve("OrderProcess.bpel").toFile(), TNS, TNS + "/" + name);
		return to.toFile();
	}

	private static void replace(File file, String text, String replacement) throws Exception {
		// Replaces every occurrence in place; text that is not found leaves the file unchanged.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(text, replacement));
	}
}
