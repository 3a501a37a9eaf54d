package com.oracle.oer.sync.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.FileInfo;
import com.flashline.registry.openapi.query.AssetTypeCriteria;
import com.flashline.registry.openapi.query.ProjectCriteria;
import com.oracle.oer.sync.HarvestTestBase;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.util.OERCleanUtil;

/** The command-line jobs, each against a freshly seeded repository stand-in. */
public class CommandLineHarvestTest extends HarvestTestBase {

	private static final String ECHO = "src/test/resources/wspolicy/echo-policy.xml";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void restartRepository() throws Exception {
		repository.stop();
		startRepository();
	}

	/** A copy of the shipped settings with the text replaced. */
	private File settingsWith(String text, String replacement) throws Exception {
		// TemporaryFolder.newFile fails when the name already exists, so this helper can be used
		// once per test.
		File settings = temp.newFile("settings.xml");
		// Every occurrence of text is replaced; when text is absent the copy equals the shipped
		// settings and the test runs without the intended change.
		Files.writeString(settings.toPath(), Files.readString(new File("harvester/HarvesterSettings.xml").toPath())
			.replace(text, replacement));
		return settings;
	}

	@Test
	public void harvestsPolicyFileAndItsReference() throws Exception {
		String log = harvest("-file", ECHO);
		assertTrue(log, log.contains("Successfully completed the harvest"));
		// Harvesting echo-policy.xml also brings in base-policy.xml through its policy reference,
		// hence two assets from one file.
		assertTrue(log, log.contains("Total assets created: 2"));
		Asset policy = asset("Policy Artifact", "echo-policy.xml");
		Asset base = asset("Policy Artifact", "base-policy.xml");
		assertEquals("{urn:example:policies}echo-policy.xml", policy.getName());
		assertEquals(1, policy.getSFIDInfos().length);
		// The list is compared in order, so the order in which the harvest stores entries is part
		// of what is checked.
		assertEquals(List.of("syncStore", policy.getName(), "introspector_store"), entryNames(policy));
		assertEquals(List.of(base.getID()), related(policy, "policy.artifact"));
	}

	@Test
	public void secondRunCreatesNothing() throws Exception {
		// The first run's asset IDs, entry names and relationship are recorded so the second run
		// can be shown to leave them as they are instead of adding assets or duplicating entries.
		harvest("-file", ECHO);
		List<Long> ids = assets().stream().map(Asset::getID).toList();
		Asset policy = asset("Policy Artifact", "echo-policy.xml");
		List<String> entries = entryNames(policy);
		String log = harvest("-file", ECHO);
		assertTrue(log, log.contains("Total assets created: 0"));
		assertEquals(ids, assets().stream().map(Asset::getID).toList());
		assertEquals(entries, entryNames(policy));
		assertEquals(List.of(asset("Policy Artifact", "base-policy.xml").getID()), related(policy, "policy.artifact"));
	}

	@Test
	public void previewWritesNothing() throws Exception {
		String log = harvest("-file", ECHO, "-preview", "true");
		// Preview still resolves both files and reports the count, but the repository stays empty.
		assertTrue(log, log.contains("[preview] 2 assets would be written."));
		assertEquals(List.of(), assets());
	}

	@Test
	public void settingsAndProducingProjectReachTheAssets() throws Exception {
		File settings = settingsWith("<introspection>", "<registrationStatus>Registered</registrationStatus>"
				+ "<applyCategorization><type>LineOfBusiness</type><value>Finance</value></applyCategorization>"
				+ "<producingProject><name>No Such Project</name></producingProject>"
				+ "<policyLocation>src/test/resources/wspolicy/base-policy.xml</policyLocation><introspection>");
		// The reference uses the policy: form, which only resolves through the policyLocation set
		// in the settings above.
		File policy = temp.newFile("uses-base.xml");
		Files.writeString(policy.toPath(), "<wsp:Policy xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
			+ "<wsp:PolicyReference URI=\"policy:base-policy.xml\"/></wsp:Policy>");
		String log = harvest("-settings", settings.getPath(), "-file", policy.getPath(), "-producing_project", "Harvest Project");
		assertTrue(log, log.contains("No Such Project"));
		assertEquals(List.of(asset("Policy Artifact", "base-policy.xml").getID()),
			related(asset("Policy Artifact", "uses-base.xml"), "policy.artifact"));
		// The seed holds one project, and the last assertion shows the harvest added none, so
		// index 0 is the project every asset must name.
		long project = repository.projectQuerySummary(token, new ProjectCriteria())[0].getID();
		for (Asset a : assets()) {
			assertEquals(100, a.getRegistrationStatus());
			assertEquals(1, a.getCategorizations().length);
			assertEquals("Finance", a.getCategorizations()[0].getName());
			assertArrayEquals(new long[] {project}, a.getProducingProjectIDs());
		}
		assertEquals(1, repository.projectQuerySummary(token, new ProjectCriteria()).length);
	}

	@Test
	public void harvestsZipArchive() throws Exception {
		File zip = new File(temp.getRoot(), "policies.zip");
		// Closing the stream writes the archive's central directory; the harvest must not start
		// before that.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : List.of("echo-policy.xml", "base-policy.xml")) {
				out.putNextEntry(new ZipEntry("policies/" + name));
				out.write(Files.readAllBytes(new File("src/test/resources/wspolicy", name).toPath()));
			}
		}
		String log = harvest("-file", zip.getPath());
		assertTrue(log, log.contains("Total assets created: 2"));
		assertEquals(List.of(asset("Policy Artifact", "base-policy.xml").getID()),
			related(asset("Policy Artifact", "echo-policy.xml"), "policy.artifact"));
	}

	@Test
	public void artifactStoreFileComesThroughTheDownloadPath() throws Exception {
		// With -artifact_store the -file path is taken relative to that store, and the XSD is
		// reached through the WSDL's import.
		String log = harvest("-artifact_store", "testfiles", "-file", "wsdl/echo-abstract.wsdl");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		asset("XSD Artifact", "{urn:example:echo:types}echo-types.xsd");
		FileInfo file = asset("WSDL Artifact", "{urn:example:echo:abstract}echo-abstract.wsdl").getFiles()[0];
		assertTrue(file.getURI(), file.getURI().contains("Download?framework.authtoken=")
			&& file.getURI().endsWith("&path=rep%3A%2F%2Ftestfiles%2Fwsdl%2Fecho-abstract.wsdl"));
	}

	/** A writer whose commit runs into the repository server's timeout. */
	public static class TimingOutWriter implements MetadataWriter {
		public TimingOutWriter(MetadataIntrospectionConfig config) {
		}
		/**
		 * Every write fails with the timeout message, whatever the entities.
		 */
		public void write(List<Set<Entity>> entities) throws Exception {
			throw new Exception("The server has timed out during harvesting.");
		}
		public void shutdown() {
		}
	}

	@Test
	public void writeTimeoutEndsTheCommandLineWithStatus1() throws Exception {
		// The writer class named in the settings is swapped, so the harvest loads this class by
		// name.
		File settings = settingsWith("com.oracle.oer.sync.plugin.writer.oer.OERWriter", TimingOutWriter.class.getName());
		// The child JVM gets the test classpath, so TimingOutWriter is loadable there; stderr is
		// merged into stdout for the single read below.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), Introspector.class.getName(), "-harvester_home", "harvester",
			"-url", url(), "-settings", settings.getPath(), "-file", ECHO).redirectErrorStream(true).start();
		// Reading the output to its end before waiting keeps the child from blocking on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes());
		// waitFor returns false if the child still runs after 60 seconds, failing the test with
		// what was printed so far.
		assertTrue(output, process.waitFor(60, TimeUnit.SECONDS));
		assertTrue(output, output.contains("Entity write failed"));
		assertEquals(output, 1, process.exitValue());
	}

	@Test
	public void plainTextPasswordIsRefused() throws Exception {
		String log = harvest("-file", ECHO, "-password", "admin");
		assertTrue(log, log.contains("password must be encrypted"));
		assertEquals(List.of(), assets());
	}

	@Test
	public void missingHarvesterHomeIsReported() {
		// Calls Introspector directly because harvest() would add -harvester_home.
		String log = run(() -> new Introspector(new String[] {"-url", url(), "-file", ECHO}));
		assertTrue(log, log.contains("Missing required argument: -harvester_home"));
	}

	@Test
	public void cleanUtilRemovesHarvestedAssetsAndKeepsTheSeed() throws Exception {
		harvest("-file", ECHO);
		// The asset type count is recorded so the clean-up can be shown to delete harvested assets
		// only, not types; its arguments are the URL, user name and plain password.
		int types = repository.assetTypeQuery(token, new AssetTypeCriteria()).length;
		OERCleanUtil.main(new String[] {url(), "admin", "admin"});
		assertEquals(List.of(), assets());
		assertEquals(types, repository.assetTypeQuery(token, new AssetTypeCriteria()).length);
		assertEquals(1, repository.projectQuerySummary(token, new ProjectCriteria()).length);
	}
}
