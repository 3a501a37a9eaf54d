package com.oracle.oer.sync.plugin.reader.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.flashline.crypto.StringCryptography;
import com.oracle.oer.sync.HarvestTestBase;
import com.oracle.oer.sync.util.JMXUtil;

import stubs.appserver.AppServerStandIn;

public class RemoteHarvestTest extends HarvestTestBase {

	private static AppServerStandIn appServer;

	@BeforeClass
	public static void startAppServer() throws Exception {
		// The ports are never fixed here; tests read them back through getJmxPort and getHttpPort.
		appServer = AppServerStandIn.start(0, 0, "admin", "admin",
				"shop", "src/test/resources/remote/Echo.wsdl", "billing", "src/test/resources/remote/Quote.wsdl");
	}

	@AfterClass
	public static void stopAppServer() throws Exception {
		appServer.stop();
	}

	private static String harvestRemote(String password, String... more) {
		// wrongPasswordIsReported encrypts its value with StringCryptography before it reaches
		// this option.
		List<String> args = new ArrayList<String>(List.of("-remote_url", "t3://127.0.0.1:" + appServer.getJmxPort(),
				"-remote_username", "admin", "-remote_password", password, "-remote_server_type", "WLS"));
		args.addAll(List.of(more));
		return harvest(args.toArray(new String[0]));
	}

	@Test
	public void harvestsEveryDeployedWsdlUnderItsServiceName() throws Exception {
		String log = harvestRemote(PASSWORD);
		assertTrue(log, log.contains("Successfully completed the harvest"));
		asset("WSDL Artifact", "}Echo.wsdl");
		asset("WSDL Artifact", "}Quote.wsdl");
		asset("Interface", "{Echo}Interface/EchoPortType");
		asset("Interface", "{Quote}Interface/QuotePortType");
	}

	@Test
	public void remoteProjectLimitsTheHarvestToThatApplication() throws Exception {
		String log = harvestRemote(PASSWORD, "-remote_project", "billing");
		assertTrue(log, log.contains("Successfully completed the harvest")
				&& log.contains("127.0.0.1:" + appServer.getHttpPort() + "/Quote/Quote?WSDL"));
		// Echo.wsdl is deployed under shop, so its URL must not appear when only billing is
		// harvested.
		assertFalse(log, log.contains("/Echo/Echo?WSDL"));
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		String log = harvestRemote(new StringCryptography().encrypt("wrong"));
		assertTrue(log, log.contains("Unable to connect to remote server"));
	}

	@Test
	public void printObjectPrintsTheMBeanAndItsAttributes() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName runtime = new ObjectName("java.lang:type=Runtime");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(out, true);
		new JMXUtil().printObject(server, runtime, print);
		new JMXUtil().printObject(server, server.getObjectInstance(runtime), print);
		String printed = out.toString();
		// The leading tab and trailing newline make this match one whole attribute line, not the
		// VM name appearing elsewhere.
		String vmName = "\n\tVmName = " + System.getProperty("java.vm.name") + "\n";
		assertTrue(printed, printed.startsWith("java.lang:type=Runtime\n") && printed.contains("[java.lang:type=Runtime]\n"));
		// With limit -1, split keeps trailing empty pieces, so pieces minus one counts every
		// occurrence; for example "aXbXc" gives 3 pieces, that is 2 matches, one for each
		// printObject call.
		assertEquals(printed, 2, printed.split(Pattern.quote(vmName), -1).length - 1);
	}
}
