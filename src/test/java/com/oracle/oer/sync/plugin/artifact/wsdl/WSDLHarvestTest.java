/*
 * Harvests sample WSDLs and checks the service model they produce: Interface, Service and Endpoint
 * assets with descriptions, custom data and summary entries, plus relationships to imported WSDLs,
 * schemas, policies and the applications defined in adapters.xml. The repository is not reset
 * between tests, so each test uses its own files and asset names. One test runs the policy
 * reference visitor on a parsed document without harvesting, and one checks that a WSDL error
 * fails the whole run unless -partial is set.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import com.flashline.registry.openapi.entity.Asset;
import com.oracle.oer.sync.HarvestTestBase;
import com.oracle.oer.sync.plugin.artifact.wspolicy.PolicyReferenceVisitor;

public class WSDLHarvestTest extends HarvestTestBase {

	@Test
	public void harvestsServiceWithSoapPort() throws Exception {
		String log = harvest("-file", "src/test/resources/wsdl/orders.wsdl");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		Asset wsdl = asset("WSDL Artifact", "orders.wsdl");
		Asset pt = asset("Interface", "Interface/OrderPT");
		Asset service = asset("Service", "Service/OrderService");
		Asset endpoint = asset("Endpoint", "Endpoint/OrderPort");
		assertEquals("Order entry service", wsdl.getDescription());
		assertEquals("Places orders", pt.getDescription());
		assertEquals(List.of(wsdl.getID()), related(pt, "nonartifact.artifact"));
		assertEquals(List.of(pt.getID()), related(service, "interface.service"));
		assertEquals(List.of(service.getID()), related(endpoint, "service.endpoint"));
		assertEquals(List.of(wsdl.getID()), related(endpoint, "nonartifact.artifact"));
		// The endpoint's address and qualified port name are stored as custom data on the asset,
		// not as fields.
		assertEquals("http://localhost:7001/orders/OrderService",
				repository.assetReadCustomDataString(token, endpoint.getID(), "endpoint-uri"));
		assertEquals("{urn:example:orders}OrderPort",
				repository.assetReadCustomDataString(token, endpoint.getID(), "port-qname"));
		assertTrue(entryNames(pt).contains("wsdlSummary"));
		assertTrue(entryNames(service).contains("wsdlSummary"));
		String summary = entry(service, "wsdlSummary");
		// The service summary must name both port types as element text.
		assertTrue(summary, summary.contains(">OrderPT<") && summary.contains(">OrderAuditPT<"));
		// adapters.xml entry "Order Application" (namespace urn:example:orders)
		Asset app = asset("Application", "Order System");
		Asset deployment = asset("Application Deployment", "OrderPort");
		// The adapters.xml entry is matched by the WSDL's namespace, and the port yields an
		// Application Deployment named after it.
		assertEquals(List.of(service.getID()), related(app, "service.application"));
		assertEquals(List.of(app.getID()), related(deployment, "service.endpoint"));
		assertEquals(List.of(deployment.getID()), related(endpoint, "application.deployment"));
	}

	@Test
	public void relatesImportedWsdlSchemaAndPolicies() throws Exception {
		String log = harvest("-file", "src/test/resources/wsdl/echo-concrete.wsdl");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		Asset concrete = asset("WSDL Artifact", "echo-concrete.wsdl");
		Asset wsdlAbstract = asset("WSDL Artifact", "echo-abstract.wsdl");
		Asset types = asset("XSD Artifact", "echo-types.xsd");
		assertEquals(List.of(wsdlAbstract.getID()), related(concrete, "artifact.artifact"));
		assertEquals(List.of(types.getID()), related(wsdlAbstract, "artifact.artifact"));
		assertTrue(entryNames(concrete).contains("introspector_store"));
		assertTrue(entryNames(wsdlAbstract).contains("introspector_store"));
		// each interface carries the documentation of its own portType
		assertEquals("Echo port type", asset("Interface", "Interface/EchoPT").getDescription());
		// A port type without documentation gets an empty description, not the one from its
		// neighbour.
		assertEquals("", asset("Interface", "Interface/EchoCallbackPT").getDescription());
		// wsp:PolicyReference "echo-policy.xml" and wsp:PolicyURIs "base-policy.xml  #local"
		Asset policy = asset("Policy Artifact", "echo-policy.xml");
		Asset base = asset("Policy Artifact", "base-policy.xml");
		// Compared as sets because the order of the two policy relationships is not fixed.
		assertEquals(Set.of(policy.getID(), base.getID()), Set.copyOf(related(concrete, "policy.artifact")));
		// The base policy is also reached through echo-policy.xml's own reference.
		assertEquals(List.of(base.getID()), related(policy, "policy.artifact"));
	}

	@Test
	public void splitsPolicyUrisOnRunsOfSpaces() throws Exception {
		Document doc = new SAXBuilder().build(new File("src/test/resources/wsdl/echo-concrete.wsdl"));
		// The two spaces in the URI list give no empty token, and the #local reference is not
		// among the results.
		assertEquals(List.of("base-policy.xml", "echo-policy.xml"), new PolicyReferenceVisitor(doc).getPolicyReferenceURIs());
	}

	@Test
	public void findsInterfaceOfBindingInImportedWsdl() throws Exception {
		// svc-only.wsdl holds the service, but its binding and port type live in the imported
		// full.wsdl, so the interface must be found through the import.
		String log = harvest("-file", "src/test/resources/wsdl/svc-only.wsdl");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		Asset pt = asset("Interface", "Interface/FullPT");
		Asset service = asset("Service", "Service/FullService");
		assertEquals(List.of(pt.getID()), related(service, "interface.service"));
		assertEquals(List.of(asset("WSDL Artifact", "full.wsdl").getID()), related(pt, "nonartifact.artifact"));
		assertEquals(List.of(service.getID()), related(asset("Endpoint", "Endpoint/FullPort"), "service.endpoint"));
	}

	@Test
	public void findsBindingAndInterfacePastMutuallyImportingWsdls() throws Exception {
		// cycle-b imports cycle-c (searched first; it imports cycle-b back) and cycle-d, which defines the binding and its port type
		String log = harvest("-file", "src/test/resources/wsdl/cycle/cycle-front.wsdl");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		// The search has to get past the cycle between cycle-b and cycle-c and reach cycle-d for
		// the binding and its port type.
		assertEquals(List.of(asset("Interface", "Interface/CyclePT").getID()),
				related(asset("Service", "Service/CycleService"), "interface.service"));
	}

	@Test
	public void brokenWsdlFailsRunUnlessPartial() throws Exception {
		String log = harvest("-file", "src/test/resources/wsdl/broken");
		// Without -partial one failing WSDL stops the run, so even the valid note.xsd in the same
		// folder is not written.
		assertTrue(log, log.contains("Artifact harvest failed due to: WSDLException"));
		assertFalse(names().toString(), names().toString().contains("note.xsd"));
		// The second run reuses the same folder in the same repository, now keeping what could be
		// harvested.
		log = harvest("-file", "src/test/resources/wsdl/broken", "-partial", "true");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		asset("XSD Artifact", "note.xsd");
	}
}
