package com.oracle.oer.sync.framework.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.AfterClass;
import org.junit.Test;

import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.Categorization;
import com.flashline.registry.openapi.query.ProjectCriteria;
import com.oracle.oer.sync.HarvestTestBase;
import com.oracle.oer.sync.framework.MetadataManager;

/**
 * Runs the targets of src/test/resources/ant/introspect.xml through Ant against the repository stand-in.
 */
public class IntrospectTaskTest extends HarvestTestBase {

	/**
	 * JUnit creates a new instance for each test method, so each test sees only its own Ant
	 * output.
	 */
	private final ByteArrayOutputStream antLog = new ByteArrayOutputStream();

	/** The task leaves its logger in place; later harvests in this JVM log through log4j again. */
	@AfterClass
	public static void resetLogger() {
		// MetadataManager keeps the logger set by the task; passing null here lets later test
		// classes in this JVM capture the log through log4j.
		MetadataManager.setLoggerToUse(null);
	}

	private Project project() {
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setMessageOutputLevel(Project.MSG_INFO);
		// Errors go to the same buffer, so messages logged at error level are searchable too.
		logger.setOutputPrintStream(new PrintStream(antLog, true));
		logger.setErrorPrintStream(new PrintStream(antLog, true));
		project.addBuildListener(logger);
		project.init();
		// A user property set before the file is configured cannot be overridden by property
		// definitions inside the build file.
		project.setUserProperty("repository.url", url());
		ProjectHelper.configureProject(project, new File("src/test/resources/ant/introspect.xml"));
		return project;
	}

	@Test
	public void harvestsFilesetAndUriWithTheTaskSettings() throws Exception {
		project().executeTarget("harvest");
		assertTrue(antLog.toString(), antLog.toString().contains("[introspect] Successfully completed the harvest"));
		ProjectCriteria criteria = new ProjectCriteria();
		criteria.setNameCriteria("Harvest Project");
		// The project is looked up by name; index 0 assumes the name matches exactly one project.
		long projectID = repository.projectQuerySummary(token, criteria)[0].getID();
		for (String name : List.of("base-policy.xml", "echo-policy.xml")) {
			Asset a = asset("Policy Artifact", name);
			List<String> categorizations = new ArrayList<String>();
			for (Categorization c : a.getCategorizations()) {
				categorizations.add(c.getName());
			}
			// The asset name is passed as the message so a failure shows which of the two assets
			// went wrong.
			assertEquals(name, List.of("Sales"), categorizations);
			assertEquals(name, 100, a.getRegistrationStatus());
			assertArrayEquals(name, new long[] {projectID}, a.getProducingProjectIDs());
		}
	}

	@Test
	public void failureSetsErrorPropertyWithoutFailingTheBuild() {
		Project project = project();
		// executeTarget returns normally here: the task records the failure in harvest.failed
		// instead of failing the build.
		project.executeTarget("unreachable");
		assertEquals("true", project.getProperty("harvest.failed"));
		assertTrue(antLog.toString(), antLog.toString().contains("An error occurred performing the Repository operation"));
	}
}
