/*
 * Harvests one JCA adapter configuration file and checks the web of assets it yields: the artifact
 * and its WSDL, the Adapter, Application and Application Deployment, and two Adapter Configuration
 * assets. Each configuration must point to the artifact, the adapter and the deployment, while the
 * application points to the adapter and the deployment to the application.
 */
package com.oracle.oer.sync.plugin.artifact.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.flashline.registry.openapi.entity.Asset;
import com.oracle.oer.sync.HarvestTestBase;

public class JCAHarvestTest extends HarvestTestBase {

	@Test
	public void harvestsAdapterConfigurationWithAdapterAndApplication() throws Exception {
		String log = harvest("-file", "src/test/resources/jca/FileIO_file.jca");
		assertTrue(log, log.contains("Successfully completed the harvest"));
		Asset jca = asset("Adapter Config Artifact", "FileIO_file.jca");
		assertEquals(List.of(asset("WSDL Artifact", "FileIO.wsdl").getID()), related(jca, "artifact.artifact"));
		// adapters.xml entries "File Adapter" (example.FileActivationSpec, example.FileInteractionSpec)
		Asset adapter = asset("Adapter", "File Adapter");
		Asset app = asset("Application", "File Server");
		Asset deployment = asset("Application Deployment", "FileIO");
		// Configurations are found by type because their names are not checked; each one found
		// must carry all three relationships.
		List<Asset> configs = new ArrayList<Asset>();
		for (Asset a : assets()) {
			if (typeName(a).equals("Adapter Configuration")) {
				configs.add(a);
				assertEquals(List.of(jca.getID()), related(a, "nonartifact.artifact"));
				assertEquals(List.of(adapter.getID()), related(a, "adapterconfig.adapter"));
				assertEquals(List.of(deployment.getID()), related(a, "adapterconfig.application.deployment"));
			}
		}
		// Two configurations are expected, so a harvest that wrote just one, or a third, fails
		// here even if the loop passed.
		assertEquals(2, configs.size());
		assertEquals(List.of(adapter.getID()), related(app, "adapter.application"));
		assertEquals(List.of(app.getID()), related(deployment, "service.endpoint"));
	}
}
