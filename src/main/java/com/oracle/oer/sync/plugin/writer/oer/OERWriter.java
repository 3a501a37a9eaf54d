/*
 * write resets the per-run maps, makes sure the internal metadata entry types exist, and then
 * passes each set's entities, sorted by name and ID, to the entity writer that MetadataManager
 * picks for their asset type. Those writers call back into writeArtifact and writeAbstract, which
 * record each asset in written and assetIDs. A second pass walks written, writes any related
 * entity that is not yet written and links the assets by ID. A third pass stores manifest XML for
 * artifacts that have entries. writeAbstract reuses a placeholder's asset or an asset found by
 * internal name, or else creates one, and then applies attributes, categorizations, status, custom
 * data and producing projects.
 */
package com.oracle.oer.sync.plugin.writer.oer;

import com.flashline.crypto.StringCryptography;
import com.flashline.registry.openapi.entity.ArtifactStoreBean;
import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.entity.Categorization;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.flashline.registry.openapi.entity.ProjectSummary;
import com.flashline.util.StringUtils;
import com.oracle.oer.integration.harvester.ProducingProject;
import com.oracle.oer.integration.harvester.Repository;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.MetadataWriter;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.model.ManifestEntry;
import com.oracle.oer.sync.model.Relationship;
import com.oracle.oer.sync.model.TypeEntity;
import com.oracle.oer.sync.oer.client.component.artifact.ArtifactResult;
import com.oracle.oer.sync.oer.client.component.artifact.ArtifactSaver;
import com.oracle.oer.sync.oer.client.component.artifact.ArtifactSaverImpl;
import com.oracle.oer.sync.oer.client.component.attributes.Attribute;
import com.oracle.oer.sync.oer.client.component.attributes.CustomDataEntity;
import com.oracle.oer.sync.oer.client.component.attributes.MetadataEntryTypes;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Writes the introspected entities as assets, with their metadata entries, categorizations,
 * registration status, producing projects and relationships, into the repository. All of one
 * write runs in one repository transaction unless the settings disable transactions.
 */
public class OERWriter implements MetadataWriter {

	/** Harvester properties the writer itself stores; they sort first in the sync store. */
	public static final Set<String> CORE_PROPERTIES = new HashSet<String>(Arrays.asList("intname", "deployment-url"));

	/**
	 * Placeholder entity ID to asset ID for the existing assets handed out by
	 * assetQueryByHarvesterProp. Static because the placeholders come from another writer instance
	 * (the WSDL introspector's); cleared in shutdown().
	 */
	private static Map<String, Long> EXISTING = new HashMap<String, Long>();

	/**
	 * Used only when a new abstract asset is created for an entity whose version is null or empty.
	 * Existing assets keep their own version.
	 */
	private static final String DEFAULT_VERSION = "1.0";

	/**
	 * Fixes the write order within a set whatever order the set iterates in. String.valueOf turns
	 * a null name or ID into "null", so the comparison never throws. For example, names "b" and
	 * "a" are written a, then b, and equal names fall back to the ID.
	 */
	private static final Comparator<Entity> BY_NAME_AND_ID = new Comparator<Entity>() {
		public int compare(Entity e1, Entity e2) {
			int c = String.valueOf(e1.getName()).compareTo(String.valueOf(e2.getName()));
			return c != 0 ? c : String.valueOf(e1.getId()).compareTo(String.valueOf(e2.getId()));
		}
	};

	private MetadataLogger log = MetadataManager.getLogger(OERWriter.class);

	private MetadataIntrospectionConfig config;
	private String uri;
	private String user;
	private String pass;
	/**
	 * Every repository read and write, transaction calls included, goes through this one facade.
	 */
	private ALERFacade facade;
	private ALERAssetQueries queries;
	/**
	 * Built with this writer, so the saver can call back into it.
	 */
	private ArtifactSaver saver;
	/**
	 * write does not reset this, so the logged statistics add up across every write of this
	 * instance.
	 */
	private OERWriterStats stats = new OERWriterStats();

	/** Entities written in this write, in order; the relationship pass walks it while it grows. */
	private List<Entity> written = new ArrayList<Entity>();
	/** Entity ID to asset ID of the entities written in this write. */
	private Map<String, Long> assetIDs = new HashMap<String, Long>();
	/** Producing project name to ID; null for a project that does not exist. */
	private Map<String, Long> projectIDs = new HashMap<String, Long>();

	/**
	 * Makes no repository call: the writer is also built by readers and introspectors, and in
	 * preview.
	 */
	public OERWriter(MetadataIntrospectionConfig config) throws Exception {
		this.config = config;
		Repository repository = config.getRepository();
		uri = MetadataManager.sanitizeURI(repository.getUri());
		user = repository.getCredentials().getUser();
		String password = repository.getCredentials().getPassword();
		StringCryptography encrypter = new StringCryptography();
		// An encrypted stored password is decrypted once here and a plain one is used as is. The
		// plain form is what the facade, the queries and getAuthToken receive.
		pass = encrypter.isEncrypted(password) ? encrypter.decrypt(password) : password;
		facade = new ALERFacade(uri, user, pass);
		queries = new ALERAssetQueries(uri, user, pass, facade);
		saver = new ArtifactSaverImpl(this);
	}

	public void write(List<Set<Entity>> entities) throws Exception {
		// Preview returns before the maps are reset, so it changes neither this writer's state nor
		// the repository.
		if (config.getIntrospection().getPreview()) {
			preview(entities);
			return;
		}
		// The maps are new on each call, so isWritten starts out false for every entity and
		// projects are looked up again. EXISTING is not reset here and stays until shutdown.
		written = new ArrayList<Entity>();
		assetIDs = new HashMap<String, Long>();
		projectIDs = new HashMap<String, Long>();
		// Runs before beginTx and before any entity is written. It also stores the sync store's
		// type ID in MetadataEntryTypes.
		ensureEntryTypes();

		// Transactions are on unless the settings disable them. Without one, a failure leaves
		// whatever was already written in place.
		boolean tx = !config.getSettings().getDisableTransaction();
		if (tx) {
			facade.beginTx(null);
		}
		try {
			// One timestamp for the whole run, passed as the published date to every entity,
			// related ones included.
			Date date = new Date();
			MetadataManager manager = MetadataManager.getInstance();
			for (Set<Entity> set : entities) {
				List<Entity> sorted = new ArrayList<Entity>(set);
				Collections.sort(sorted, BY_NAME_AND_ID);
				for (Entity entity : sorted) {
					// The default entity writer calls writeArtifact or writeAbstract and also
					// writes related abstract entities that are not yet written, so one call can
					// add several entries to written.
					manager.getMetadataEntityWriter(entity.getAssetType()).write(entity, this, date);
				}
			}

			// Relationships; writing a related entity appends to the list.
			for (int i = 0; i < written.size(); i++) {
				Entity entity = written.get(i);
				// The flag lives on the entity object, so relationships already created by an
				// earlier write of the same object are skipped.
				if (entity.getRelationshipsProcessed()) {
					continue;
				}
				for (Relationship r : entity.getRelationships()) {
					Entity target = r.getRelatedTo();
					// A target outside the input sets is written here so that it gets an asset ID.
					// It is appended to written, and the loop re-reads size(), so its own
					// relationships are handled too.
					if (!isWritten(target)) {
						manager.getMetadataEntityWriter(target.getAssetType()).write(target, this, date);
					}
					// The target has already been written at this point. Only the link is skipped.
					if (r.getType() == null) {
						log.warn("relationship type not configured: " + entity.getName() + " - " + target.getName());
						continue;
					}
					// For example, entity A holding (B, "uses", false) creates the link B uses A.
					Entity source = r.isSource() ? entity : target;
					Entity dest = r.isSource() ? target : entity;
					// Both IDs are in assetIDs: the holder came from written, and the target was
					// written just above. Each link re-reads both assets.
					facade.createRelationship(r.getType(), facade.assetRead(assetIDs.get(source.getId())),
						facade.assetRead(assetIDs.get(dest.getId())));
				}
				// Set once every relationship of this entity has been handled, so a later write of
				// the same object skips them.
				entity.setRelationshipsProcessed(true);
			}

			// Runs after the relationship pass, so artifacts written during that pass get their
			// manifests as well.
			for (Entity entity : written) {
				if (entity instanceof ArtifactEntity && !entity.getManifestEntries().isEmpty()) {
					new RelativePathCMF(uri, user, pass, facade).setRelativePath(manifestXml(entity),
						assetIDs.get(entity.getId()));
				}
			}
			if (tx) {
				facade.commitTx();
			}
		} catch (Exception ex) {
			if (tx) {
				try {
					facade.rollback();
				} catch (Exception rex) {
					log.error("Rollback failed: " + rex.getMessage(), rex);
				}
			}
			throw ex;
		}
		// Reached only when the run succeeds.
		log.info(stats.toString());
	}

	/**
	 * Logs every entity reachable from the sets; nothing is read from or written to the repository.
	 */
	private void preview(List<Set<Entity>> entities) {
		// A breadth-first walk in which the queue grows while it is read. seen relies on the
		// entities' own equality, which is identity for EntityBase, so each entity is logged once
		// even when it is reached through several sets or relationships.
		List<Entity> queue = new ArrayList<Entity>();
		Set<Entity> seen = new HashSet<Entity>();
		for (Set<Entity> set : entities) {
			queue.addAll(set);
		}
		for (int i = 0; i < queue.size(); i++) {
			Entity entity = queue.get(i);
			if (seen.add(entity)) {
				log.info("[preview] " + entity.getAssetType() + " " + entity.getName() + " " + entity.getVersion());
				for (Relationship r : entity.getRelationships()) {
					queue.add(r.getRelatedTo());
				}
			}
		}
		// Counts distinct entities, related ones included, so the total can exceed the sum of the
		// input sets.
		log.info("[preview] " + seen.size() + " assets would be written.");
	}

	/**
	 * Produces one entry element per ManifestEntry in list order, e.g. <manifest><entry sfid=".."
	 * path=".." name=".." absolutePath=".."/></manifest>.
	 */
	private String manifestXml(Entity artifact) {
		Element manifest = new Element("manifest");
		for (ManifestEntry m : artifact.getManifestEntries()) {
			Element entry = new Element("entry");
			entry.setAttribute("sfid", m.getChildSFID());
			entry.setAttribute("path", m.getChildPath());
			entry.setAttribute("name", m.getChildName());
			entry.setAttribute("absolutePath", m.getAbsolutePath());
			manifest.addContent(entry);
		}
		return new XMLOutputter().outputString(manifest);
	}

	/**
	 * findOrCreate means repeated runs reuse the existing types. Only the sync store's ID is kept,
	 * and it is set after all four types have been looked up.
	 */
	private void ensureEntryTypes() throws Exception {
		long storeID = facade.findOrCreateMetadataEntryType(MetadataEntryTypes.INTERNAL_INTROSPECTOR_STORE).getID();
		facade.findOrCreateMetadataEntryType(MetadataEntryTypes.INTERNAL_INTROSPECTOR_MANIFEST_STORE);
		facade.findOrCreateMetadataEntryType(MetadataEntryTypes.INTERNAL_ARTIFACT_STORE);
		facade.findOrCreateMetadataEntryType(MetadataEntryTypes.INTERNAL_WSDL_SUMMARY);
		MetadataEntryTypes.setInternalIntrospectorStoreID(storeID);
	}

	public void shutdown() {
		// EXISTING is static, so this clears the placeholders of every instance. writeAbstract
		// then no longer maps those placeholder IDs to existing assets.
		EXISTING.clear();
	}

	public ArtifactStoreBean getArtifactStore(String name) throws MetadataIntrospectionException {
		try {
			return facade.getArtifactStore(name);
		} catch (Exception e) {
			throw new MetadataIntrospectionException(e.getMessage(), e);
		}
	}

	public AuthToken getAuthToken() throws Exception {
		ALERConnectionCache cache = ALERConnectionCache.getInstance();
		// The token comes from the shared connection cache, not from this writer's facade.
		return cache.getAuthToken(uri, user, pass, cache.getFlashlineRegistry(uri));
	}

	/**
	 * Existing assets of the type whose harvester property has the value, each keyed by a
	 * placeholder entity the caller may relate to; writing the placeholder leaves the asset as is.
	 */
	public Map<AbstractEntity, Asset> assetQueryByHarvesterProp(String value, String deploymentURL,
		String assetTypeName, String propName) throws Exception {
		// LinkedHashMap keeps the order in which the query returns the assets.
		Map<AbstractEntity, Asset> map = new LinkedHashMap<AbstractEntity, Asset>();
		for (Asset asset : queries.assetQueryByHarvesterProp(value, deploymentURL, assetTypeName, propName)) {
			// Each asset gets a new TypeEntity. The entity's ID is the key under which
			// writeAbstract later finds the asset in EXISTING.
			TypeEntity placeholder = new TypeEntity(assetTypeName, asset.getName(), asset.getDescription(),
				asset.getVersion());
			EXISTING.put(placeholder.getId(), asset.getID());
			map.put(placeholder, asset);
		}
		return map;
	}

	public Asset[] assetQueryBySFID(String sfid) throws Exception {
		Asset[] assets = queries.assetQueryBySFID(sfid);
		// A null query result becomes an empty array, so callers can loop without a check.
		return assets == null ? new Asset[0] : assets;
	}

	public boolean isWritten(Entity entity) {
		// Keyed by entity ID rather than by reference, so two entity objects with the same ID
		// count as one asset.
		return assetIDs.containsKey(entity.getId());
	}

	/**
	 * The only place where written and assetIDs grow. Both write methods call it only once an
	 * asset exists.
	 */
	private void record(Entity entity, Asset asset) {
		written.add(entity);
		assetIDs.put(entity.getId(), asset.getID());
	}

	public Asset writeArtifact(ArtifactEntity entity, Date published) throws Exception {
		// A repeat call re-reads the recorded asset and saves nothing again.
		if (isWritten(entity)) {
			return facade.assetRead(assetIDs.get(entity.getId()));
		}
		long typeID = facade.getAssetType(entity.getAssetType());
		// The entity's path must parse as a URI. The content is loaded from it and handed to the
		// saver.
		URI contentURI = new URI(entity.getPath());
		byte[] bytes = MetadataManager.getInstance().loadBytesFromURI(contentURI);
		String relativeURI = entity.getRelativePath() != null ? entity.getRelativePath() : entity.getPath();
		List<ArtifactResult> results = saver.findOrCreateArtifact(contentURI, bytes, typeID, entity, relativeURI,
			null, entity.getArtifactAlgorithm(), published);
		// Precondition: the saver returns at least one result. The first is recorded and any
		// others are only logged.
		Asset asset = results.get(0).getAsset();
		for (int i = 1; i < results.size(); i++) {
			log.info("Further artifact asset [" + results.get(i).getAsset().getID() + "] for " + entity.getPath());
		}
		record(entity, asset);
		return asset;
	}

	public Asset writeAbstract(AbstractEntity entity, Date published) throws Exception {
		if (isWritten(entity)) {
			return facade.assetRead(assetIDs.get(entity.getId()));
		}
		// A placeholder from assetQueryByHarvesterProp is recorded against its existing asset and
		// returned unchanged. No attributes, categorizations, status or projects are applied to
		// it.
		Long existing = EXISTING.get(entity.getId());
		if (existing != null) {
			Asset asset = facade.assetRead(existing);
			record(entity, asset);
			return asset;
		}
		long typeID = facade.getAssetType(entity.getAssetType());
		// Existing assets are matched by type and internal name, and only the first match is used.
		Asset[] found = facade.queryAssetByInternalName(typeID, entity.getInternalName());
		Asset asset;
		if (found.length == 0) {
			String version = StringUtils.isEmpty(entity.getVersion()) ? DEFAULT_VERSION : entity.getVersion();
			asset = assetCreate(entity.getName(), version, typeID, entity, published);
		} else {
			asset = found[0];
			// An existing asset gets its sync store rewritten and only the settings'
			// categorizations flagged for existing assets. Its status changes only when the
			// settings allow it.
			saveAttributes(asset, entity, published);
			applyCategorizations(asset, false);
			registerAsset(asset, true);
		}
		// Recorded as soon as the asset exists, before the description, keyword and categorization
		// update.
		record(entity, asset);
		// A null description or null keywords leave the asset's own values in place. Empty ones
		// overwrite them.
		if (entity.getDescription() != null) {
			asset.setDescription(entity.getDescription());
		}
		if (entity.getKeywords() != null) {
			asset.setKeywords(entity.getKeywords());
		}
		// Merges into this local copy. The assetUpdate that follows saves the categorizations
		// together with the description and keywords.
		setCategorizations(entity, asset);
		// Each returned asset replaces the local one, so setProducingProjects works on the latest
		// copy.
		asset = facade.assetUpdate(asset);
		asset = saveCustomAttributes(entity, asset);
		setProducingProjects(asset);
		return asset;
	}

	public Asset assetCreate(String name, String version, long assetTypeID, Entity entity, Date published)
		throws Exception {
		// The asset must exist before its entries are saved. A new asset gets every categorization
		// the settings list and the configured status.
		Asset asset = facade.assetCreate(name, version, assetTypeID);
		stats.addAssetCreated(entity.getAssetType());
		saveAttributes(asset, entity, published);
		applyCategorizations(asset, true);
		registerAsset(asset, false);
		return asset;
	}

	public Asset assetUpdate(Asset asset) throws Exception {
		return facade.assetUpdate(asset);
	}

	/**
	 * Stores the harvester properties (plus intname and deployment-url) as the sync store entry,
	 * and the WSDL summary if the entity has one.
	 */
	public void saveAttributes(Asset asset, Entity entity, Date published) throws Exception {
		CustomDataEntity cde = new CustomDataEntity();
		// Each harvester property keeps all its values and its visibility flag.
		for (Attribute h : entity.getHarvesterProperties()) {
			cde.addProperty(h.getName(), h.getValues(), h.isVisible());
		}
		if (entity instanceof AbstractEntity) {
			// Only abstract entities get intname, the internal name that writeAbstract queries
			// existing assets by.
			cde.addProperty("intname", ((AbstractEntity) entity).getInternalName(), true);
		}
		String deploymentURL = config.getDeploymentServerURL();
		// Without a deployment URL in the config, no deployment-url property is added.
		if (deploymentURL != null) {
			cde.addProperty("deployment-url", deploymentURL, true);
		}
		saveEntry(asset, MetadataEntryTypes.INTERNAL_INTROSPECTOR_STORE, "syncStore", cde.getContent());
		if (entity.getWsdlSummary() != null) {
			saveEntry(asset, MetadataEntryTypes.INTERNAL_WSDL_SUMMARY, "wsdlSummary", entity.getWsdlSummary().xmlText());
		}
	}

	/** Updates the asset's entry of that type, or creates it. */
	private void saveEntry(Asset asset, String entryType, String name, String content) throws Exception {
		// Updates the entry that assetMetadataRead returns for the type, so repeated runs replace
		// content instead of adding entries. The name is used only when creating.
		Map.Entry<MetadataEntrySummary, String> old = facade.assetMetadataRead(asset.getID(), entryType);
		if (old != null) {
			facade.assetMetadataUpdate(old.getKey(), content);
		} else {
			MetadataEntrySummary entry = new MetadataEntrySummary();
			entry.setEntityTypeDef("asset");
			entry.setEntityID(asset.getID());
			entry.setEntryType(entryType);
			entry.setName(name);
			facade.assetMetadataCreate(entry, content);
		}
	}

	public Asset saveCustomAttributes(Entity entity, Asset asset) throws Exception {
		Map<String, String> customData = entity.getCustomData();
		// Empty custom data skips the repository call and returns the same asset.
		if (customData.isEmpty()) {
			return asset;
		}
		// Keys and values come from one key list, so values[i] always belongs to keys[i], whatever
		// order the HashMap iterates in.
		List<String> keys = new ArrayList<String>(customData.keySet());
		String[] values = new String[keys.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = customData.get(keys.get(i));
		}
		return facade.setCustomData(asset.getID(), keys.toArray(new String[keys.size()]), values);
	}

	/** Merges the entity's categorizations into the asset; the caller updates it. */
	public void setCategorizations(Entity entity, Asset asset) throws Exception {
		for (Attribute c : entity.getCategorizations()) {
			// The Attribute name is the categorization type, and its values are the categorization
			// names looked up under it.
			mergeCategorizations(asset, facade.getCategorizations(c.getName(), c.getValues()));
		}
	}

	/** @return true if any categorization was added to the asset. */
	private boolean mergeCategorizations(Asset asset, List<Categorization> add) {
		// Deduplicates by categorization ID. For example, old IDs {1,2} plus {2,3} give {1,2,3}
		// and return true, while plus {2} returns false and leaves the asset untouched.
		Categorization[] old = asset.getCategorizations();
		Set<Long> ids = new HashSet<Long>();
		List<Categorization> merged = new ArrayList<Categorization>(Arrays.asList(old));
		for (Categorization c : old) {
			ids.add(c.getID());
		}
		for (Categorization c : add) {
			if (ids.add(c.getID())) {
				merged.add(c);
			}
		}
		if (merged.size() == old.length) {
			return false;
		}
		asset.setCategorizations(merged.toArray(new Categorization[merged.size()]));
		return true;
	}

	/** The settings' categorizations, on existing assets only where they say so. */
	public void applyCategorizations(Asset asset, boolean newAsset) throws Exception {
		boolean changed = false;
		for (com.oracle.oer.integration.harvester.Categorization k : config.getApplyCategorizations()) {
			// Every configured categorization applies to a new asset. An existing asset gets only
			// those flagged for existing assets.
			if (newAsset || k.getApplyCategorizationToExistingAssets()) {
				List<Categorization> found = facade.getCategorizations(k.getType(), Collections.singleton(k.getValue()));
				// A missing categorization is logged and the loop goes on.
				if (found.isEmpty()) {
					log.warn("Categorization not found: " + k.getType() + " " + k.getValue());
				}
				changed |= mergeCategorizations(asset, found);
			}
		}
		// One update at the end, made only when a merge added something.
		if (changed) {
			facade.assetUpdate(asset);
		}
	}

	public void registerAsset(Asset asset, boolean existing) throws Exception {
		if (existing && !config.getApplyRegistrationStatusToExistingAssets()) {
			return;
		}
		String status = config.getRegistrationStatus();
		long id = asset.getID();
		// Unsubmitted needs no call for a new asset and unsubmits an existing one. Each later
		// status repeats the earlier steps in order, e.g. Registered runs submit, accept and then
		// register. Any other status string changes nothing.
		if ("Unsubmitted".equals(status)) {
			if (existing) {
				facade.assetUnsubmit(id);
			}
		} else if ("Submitted - Pending Review".equals(status)) {
			facade.assetSubmit(id);
		} else if ("Submitted - Under Review".equals(status)) {
			facade.assetSubmit(id);
			facade.assetAccept(id);
		} else if ("Registered".equals(status)) {
			facade.assetSubmit(id);
			facade.assetAccept(id);
			facade.assetRegister(id);
		}
	}

	/**
	 * Adds the settings' producing projects; a project that does not exist is reported and
	 * skipped, never created.
	 */
	public void setProducingProjects(Asset asset) throws Exception {
		// LinkedHashSet keeps the asset's own projects first, in their order, and drops IDs it
		// already holds.
		long[] old = asset.getProducingProjectIDs();
		Set<Long> ids = new LinkedHashSet<Long>();
		for (long id : old) {
			ids.add(id);
		}
		for (ProducingProject project : config.getSettings().getProducingProjectArray()) {
			String name = project.getName();
			// Misses are cached as null, so each missing project is looked up and logged once per
			// write.
			if (!projectIDs.containsKey(name)) {
				ProjectSummary found = facade.getProject(name);
				if (found == null) {
					log.error("Producing project [" + name + "] does not exist and is skipped.");
				}
				projectIDs.put(name, found == null ? null : found.getID());
			}
			Long id = projectIDs.get(name);
			if (id != null) {
				ids.add(id);
			}
		}
		// Updates only when the size changes. For example, old {5} plus project 7 gives {5,7} and
		// an update, while adding 5 again gives none.
		if (ids.size() != old.length) {
			long[] merged = new long[ids.size()];
			int i = 0;
			for (Long id : ids) {
				merged[i++] = id;
			}
			asset.setProducingProjectIDs(merged);
			facade.assetUpdate(asset);
		}
	}

	public MetadataEntrySummary assetMetadataCreate(MetadataEntrySummary entry, byte[] content)
		throws MetadataIntrospectionException {
		// Failures are wrapped in MetadataIntrospectionException here and in the next two methods,
		// so callers need to handle only that type.
		try {
			return facade.assetMetadataCreate(entry, content);
		} catch (Exception e) {
			throw new MetadataIntrospectionException(e);
		}
	}

	public MetadataEntrySummary[] assetMetadataReadSummary(long assetID) throws MetadataIntrospectionException {
		try {
			return facade.assetMetadataReadSummary(assetID);
		} catch (Exception e) {
			throw new MetadataIntrospectionException(e);
		}
	}

	public void assetMetadataDelete(long entryID) throws MetadataIntrospectionException {
		try {
			facade.assetMetadataDelete(entryID);
		} catch (Exception e) {
			throw new MetadataIntrospectionException(e);
		}
	}
}
