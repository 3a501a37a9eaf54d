package com.oracle.oer.sync;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.axis.client.Stub;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.bea.aler.util.xml.SOAPUtil;
import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.flashline.registry.openapi.entity.RelationshipType;
import com.flashline.registry.openapi.query.AssetCriteria;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTr;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTrServiceLocator;
import com.oracle.oer.sync.framework.Introspector;

import stubs.repository.RepositoryStandIn;

/**
 * Runs harvests through the command-line entry with the shipped harvester home against the
 * repository stand-in, started in this JVM on a free port for each test class.
 */
public abstract class HarvestTestBase {

	/** The encrypted form of the seeded password "admin". */
	protected static final String PASSWORD = "{enc}N3rRQ7k4W87iGXWoKmzCRYlRcPTrpGJY3Cb9ViXvRK0=";

	protected static RepositoryStandIn repository;
	protected static AuthToken token;

	@BeforeClass
	public static void startRepository() throws Exception {
		repository = RepositoryStandIn.start(0, "stubs/seed.properties");
		token = repository.authTokenCreateWithLicense("admin", "admin", null);
	}

	@AfterClass
	public static void stopRepository() {
		repository.stop();
	}

	protected static String url() {
		return "http://localhost:" + repository.getPort() + "/repo";
	}

	/** Harvests with the given arguments; returns the log and whatever was printed to System.err. */
	protected static String harvest(String... args) {
		List<String> all = new ArrayList<String>(List.of("-harvester_home", "harvester", "-url", url()));
		all.addAll(List.of(args));
		return run(() -> new Introspector(all.toArray(new String[0])));
	}

	/** Runs the job, capturing the log and System.err. */
	protected static String run(Runnable job) {
		final StringBuilder log = new StringBuilder();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				log.append(event.getRenderedMessage()).append('\n');
			}
			public boolean requiresLayout() {
				return false;
			}
			public void close() {
			}
		};
		Category.getRoot().addAppender(appender);
		PrintStream err = System.err;
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errBytes, true));
		try {
			job.run();
		} finally {
			System.setErr(err);
			Category.getRoot().removeAppender(appender);
		}
		return log + errBytes.toString();
	}

	/** The assets the harvests created (the seed holds none). */
	protected static List<Asset> assets() throws Exception {
		return List.of(repository.assetQuery(token, new AssetCriteria()));
	}

	/** The created asset of the type whose name ends with the given text, e.g. "/echo-policy.xml". */
	protected static Asset asset(String typeName, String nameEnd) throws Exception {
		for (Asset a : assets()) {
			if (typeName(a).equals(typeName) && a.getName().endsWith(nameEnd)) {
				return a;
			}
		}
		throw new AssertionError("no " + typeName + " asset named *" + nameEnd + " in " + names());
	}

	protected static String typeName(Asset a) throws Exception {
		return repository.assetTypeRead(token, a.getTypeID()).getName();
	}

	protected static List<String> names() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Asset a : assets()) {
			names.add(typeName(a) + ": " + a.getName());
		}
		return names;
	}

	/** The IDs of the assets the source asset points to under the relationship type. */
	protected static List<Long> related(Asset source, String relationshipType) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (RelationshipType r : repository.assetRead(token, source.getID()).getRelationshipTypes()) {
			if (r.getName().equals(relationshipType)) {
				for (long id : r.getPrimaryIDs()) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/** The sorted names of the assets the source asset points to under the relationship type. */
	protected static List<String> relatedNames(Asset source, String relationshipType) throws Exception {
		List<String> names = new ArrayList<String>();
		for (long id : related(source, relationshipType)) {
			names.add(repository.assetRead(token, id).getName());
		}
		Collections.sort(names);
		return names;
	}

	protected static List<String> entryNames(Asset a) throws Exception {
		List<String> names = new ArrayList<String>();
		for (MetadataEntrySummary e : repository.assetMetadataRead(token, a.getID())) {
			names.add(e.getName());
		}
		return names;
	}

	/** The content of the asset's metadata entry of that name, read as the writer's client reads it. */
	protected static String entry(Asset a, String name) throws Exception {
		FlashlineRegistryTr client = new FlashlineRegistryTrServiceLocator().getFlashlineRegistryTr(new URL(url()));
		MetadataEntrySummary[] entries = client.assetMetadataReadDIME(token, a.getID());
		String[] contents = SOAPUtil.readDIMEAttachment((Stub) client);
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].getName().equals(name)) {
				return contents[i];
			}
		}
		throw new AssertionError("no entry " + name + " in " + entryNames(a));
	}
}
