/*
 * Wraps the registry's OpenAPI calls for the sync writer. Each operation takes the shared registry
 * stub for this facade's uri from ALERConnectionCache, gets an auth token with the stored
 * credentials, makes the remote call, and keeps some results in local caches: a static asset type
 * table, plus per-instance maps for assets by ID, categorization types and their categorizations,
 * and metadata entry types. Calls that pass DIME attachments lock the stub so that the transaction
 * heartbeat thread cannot send a NOOP between writing or reading an attachment and the call it
 * belongs to. beginTx starts that heartbeat and registers it under the uri. commitTx and rollback
 * look it up there and close it before ending the transaction.
 */
package com.oracle.oer.sync.plugin.writer.oer;

import com.bea.aler.util.xml.SOAPUtil;
import com.flashline.registry.openapi.base.OpenAPIException;
import com.flashline.registry.openapi.entity.ArtifactStoreBean;
import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.AssetSummary;
import com.flashline.registry.openapi.entity.AssetType;
import com.flashline.registry.openapi.entity.AssignedUser;
import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.entity.Categorization;
import com.flashline.registry.openapi.entity.CategorizationType;
import com.flashline.registry.openapi.entity.Department;
import com.flashline.registry.openapi.entity.ImpExpJob;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.flashline.registry.openapi.entity.MetadataEntryTypeSummary;
import com.flashline.registry.openapi.entity.NameValue;
import com.flashline.registry.openapi.entity.Project;
import com.flashline.registry.openapi.entity.ProjectEntities;
import com.flashline.registry.openapi.entity.ProjectSummary;
import com.flashline.registry.openapi.entity.RegistryUser;
import com.flashline.registry.openapi.entity.RelationshipType;
import com.flashline.registry.openapi.query.ArtifactStoreCriteria;
import com.flashline.registry.openapi.query.AssetCriteria;
import com.flashline.registry.openapi.query.CategorizationTypeCriteria;
import com.flashline.registry.openapi.query.DepartmentCriteria;
import com.flashline.registry.openapi.query.MetadataEntryTypeCriteria;
import com.flashline.registry.openapi.query.ProjectCriteria;
import com.flashline.registry.openapi.query.RelationshipTypeCriteria;
import com.flashline.registry.openapi.query.SearchTerm;
import com.flashline.registry.openapi.query.UserCriteria;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTr;
import com.flashline.util.StringUtils;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.client.Stub;

/**
 * Utilities for working with the repository via ALER API calls
 */
public class ALERFacade {

	/**
	 * Operator and value type for the single CMF search term built by queryByCMF when
	 * queryAssetByInternalName looks assets up by internal name.
	 */
	private static final String OPERATOR_EQ = "eq";
	private static final String VALUE_TYPE_STRING = "string";
	
	private MetadataLogger logger = 
			MetadataManager.getLogger(ALERFacade.class);
			
	/**
	 * Static, so every ALERFacade in the JVM shares it, whatever its uri. Keys are asset type
	 * names and values are type IDs. getAssetType, getAssetTypeNoCache and getAssetTypeName all
	 * read and fill it.
	 */
	private static Map<String,Long> assetTypeTable
								= new HashMap<String, Long>();
	
	// Cached Categories & CategoryTypes of the facade's repository
	private Map<String, CategorizationType> categorizationTypes = new HashMap<String, CategorizationType>();
	/**
	 * Keyed by categorization type name. Each value is the whole array returned by
	 * categorizationReadByType; getCategorizations filters it on every call.
	 */
	private Map<String,Categorization[]> categorizations = new HashMap<String, Categorization[]>();			
	/**
	 * Helper that resolves asset type IDs and runs asset name queries.
	 */
	private ALERAssetQueries alerQuery;
	/**
	 * Shared cache that supplies, per uri, the registry stub, the auth token, the import timeout
	 * and the registered heartbeat thread.
	 */
	private ALERConnectionCache connCache; 
	/**
	 * These credentials are passed to connCache on every token request.
	 */
	private String uri;
	private String user;
	private String pass;

	public ALERFacade(String uri, String user, String pass) {
		this.uri = uri;
		this.user = user;
		this.pass = pass;
		
		// The helper gets a reference to this facade, so the two objects call into each other.
		this.alerQuery = new ALERAssetQueries(uri, user, pass, this);
		connCache = ALERConnectionCache.getInstance();
	}
	
	/**
	 * Lets callers supply an existing query helper instead of building a new one.
	 */
	public ALERFacade(String uri, String user, String pass, ALERAssetQueries alerQuery) {
		this.uri = uri;
		this.user = user;
		this.pass = pass;
		
		this.alerQuery = alerQuery;
		connCache = ALERConnectionCache.getInstance();
	}
	
	/** A table for use by findOrCreateMetadataEntryType(). */
	private Map metadataEntryTypesByName = new HashMap();
	
	/**
	 * All Assets that were returned to us by the registry, cached by ID.
	 */
	public Map assetsByID = new HashMap();

	/**
	 * Stores the asset under a boxed ID and replaces any earlier copy, so the latest server
	 * response wins. Create, read-from-server, update, assign and custom-data writes all go
	 * through here.
	 */
	private void cacheAsset(Asset asset) {
		assetsByID.put(new Long(asset.getID()), asset);
	}
	

	/**
	 * Cacheing implementation of getAssetType() suitable
	 * for use when multiple callers are expected to
	 * often query for the same asset type info.
	 */
	public long getAssetType(String assetTypeName) throws Exception
	{
		// A hit skips the remote lookup completely. A miss stores the resolved ID under the name.
		Long id = assetTypeTable.get(assetTypeName);
		if(id != null) {
			return id.longValue();
		}
		long assetTypeID = alerQuery.getAssetTypeID(assetTypeName);
		assetTypeTable.put(assetTypeName, new Long(assetTypeID));
		return assetTypeID;
	}

	/**
	 * Implementation of getAssetType() that uses the non-cached
	 * asset type query, suitable for use when callers are expected to
	 * rarely query for the same asset type info.
	 */
	public long getAssetTypeNoCache(String assetTypeName) throws Exception
	{
		// Uses the same static table as getAssetType; only the lookup made on a miss is different.
		Long id = assetTypeTable.get(assetTypeName);
		if(id != null) {
			return id.longValue();
		}
		long assetTypeID = alerQuery.getAssetTypeIDNoCache(assetTypeName);
		assetTypeTable.put(assetTypeName, new Long(assetTypeID));
		return assetTypeID;
	}

	/**
	 * Returns the asset's XML as the server renders it; nothing is cached.
	 */
	public String getAssetXML(long assetId) throws Exception {
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry);
		return registry.assetReadXml(authToken, assetId);
	}
	
	public String getAssetTypeName(long assetTypeID)
		throws Exception
	{
		// Reverse lookup: a linear scan of the name-to-ID table that returns the first name whose
		// ID matches.
		Set<Map.Entry<String, Long>> entries = assetTypeTable.entrySet();
		for(Map.Entry<String, Long> entry : entries) {
			if(entry.getValue().longValue() == assetTypeID) {
				return entry.getKey();
			}
		}
		
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry);
		// On a miss, reads the type from the server and adds it to the table so later name lookups
		// hit. Returns null if the server returns no type.
		AssetType assetType = registry.assetTypeRead(authToken, assetTypeID);		
		if(assetType != null) {
			assetTypeTable.put(assetType.getName(), new Long(assetTypeID));
			return assetType.getName();
		}
		
		return null;
	}
	
	public Asset getAsset(String assetTypeName, String assetName) throws Exception {
		logger.debug("Delegate.getAsset:: uri: " + uri + " user: " + user + " assetTypeName: "+assetTypeName + " assetName: "+assetName);

		// Resolves the type ID through the cached table, then queries by name. When several assets
		// match, only the first is returned; when none match, null is returned.
		long assetTypeId = getAssetType (assetTypeName);
		Asset[] assets = alerQuery.assetQuery(assetName, assetTypeId);
		if (assets != null && assets.length > 0) {
			logger.debug("Delegate.getAsset:: asset already in repository:: name: "+ assetName + " assetTypeName: " + assetTypeName + " assetTypeId: " + assetTypeId);
			return assets[0];
		}

		return null;		
	}

	/**
	 * Query assets of a specific asset type by internal name.  Will
	 * return all assets that have matching internal names; it will
	 * not throw an exception when multiple matches found.
	 */
	public Asset[] queryAssetByInternalName(
		long assetTypeId,
		String assetInternalName)
		throws Exception
	{
		// Custom metadata key that holds an asset's internal name; it is matched with the eq
		// operator.
		String key = "metadata.internal.introspector.store/sync/intname";
		AssetSummary[] assetSum = queryByCMF(key, assetInternalName,VALUE_TYPE_STRING, OPERATOR_EQ);
		
		ArrayList list = new ArrayList();
		// The CMF query is not limited by type, so type filtering happens here. Each match is then
		// loaded through assetRead, which serves cached assets first.
		for(int i = 0; i<assetSum.length; i++) {
			if((assetSum[i].getTypeID()) == assetTypeId) {
				Asset asset = this.assetRead(assetSum[i].getID());			
				list.add(asset);
			}
		}
		
		return (Asset[])list.toArray(new Asset[list.size()]);
	}
	
	/**
	 * Builds a criteria object with one search term and returns asset summaries. The log line is
	 * written only when the result is not null.
	 */
	private AssetSummary[] queryByCMF(String key, String keyValue,String valueType, String operator) 
		throws Exception
	{
		AssetCriteria lCriteria = new AssetCriteria();
		SearchTerm st = new SearchTerm();
		st.setKey(key);
		st.setOperator(operator);
		st.setValue(keyValue);
		st.setValueType(VALUE_TYPE_STRING);
		lCriteria.setSearchTerms(new SearchTerm[]{st});
		
        FlashlineRegistryTr registry = getRegistry();
        AuthToken authToken = getToken(registry); 
        AssetSummary[] summary = registry.assetQuerySummary(authToken, lCriteria);
        
        if(summary != null) {
        	logger.debug("Found " + summary.length + " assets using CMF query with Key: [" + key + "] " +
        		"KeyValue:[" + keyValue + "] " + 
        		"KeyValueType:[" + valueType + "] " +
        		"Operator:[" + operator + "].");
        }
        
        return summary;
    }
	
	/**
	 * Adds targetAsset's ID to the primary IDs of the relationship type named relationName on
	 * sourceAsset. If the source already has that type with the target in it, the source is
	 * returned unchanged and nothing is sent to the server. Otherwise the target is appended to
	 * the existing type, or, when the source lacks the type, the type is fetched from the server
	 * and added to it. Then the target and the source are updated and the target is reread.
	 */
	public Asset createRelationship(String relationName, Asset sourceAsset, Asset targetAsset)
		throws Exception
	{
		logger.debug("Delegate.createRelationship::creating relationship:: name: " + relationName);
		logger.debug("Delegate.createRelationship:: srcasset: " + sourceAsset.getName());
		logger.debug("Delegate.createRelationship:: targetAsset: " + targetAsset.getName());
		
		try {
			boolean found = false;
			
			// The loop keeps going after a match, so every type on the source with this name
			// receives the target ID.
			RelationshipType [] relationTypeArray = sourceAsset.getRelationshipTypes();
			for ( int i = 0; i < relationTypeArray.length; i++)
			{
				if ( relationTypeArray[i].getName().equals(relationName) ) {
					logger.debug("******************** found relation");
					RelationshipType relationType = relationTypeArray[i];
					long [] priAssetIdArray = relationType.getPrimaryIDs();
					
					// target is already related
					if ( contains(priAssetIdArray, targetAsset.getID()) ) {
						return sourceAsset;
					}
					
					// Copies the array one element larger and puts the target last. For example,
					// primaries [10, 20] with target 30 become [10, 20, 30].
					long[] newPriAssetIdArray = new long[priAssetIdArray.length+1];
					for ( int j = 0; j < priAssetIdArray.length; j++ )
						newPriAssetIdArray[j] = priAssetIdArray[j];
					newPriAssetIdArray[newPriAssetIdArray.length-1] = targetAsset.getID();
					relationType.setPrimaryIDs(newPriAssetIdArray);
					found = true;
				}
			}

			// Reached only when no type with this name is on the source.
			if ( !found ) {
				// relation doesn't exist on the asset
				// get relation from server
        	
				RelationshipTypeCriteria criteria = new RelationshipTypeCriteria();
				criteria.setNameCriteria(relationName);
	        	
				FlashlineRegistryTr registry = getRegistry();
				AuthToken authToken = getToken(registry);
				RelationshipType [] lNewRelationship = registry.relationshipTypeQuery(authToken, criteria);
				// An empty server result is an error. Only the first returned type gets the target
				// as its primary ID, but every returned type is appended to the source's list.
				if ( lNewRelationship.length == 0 )
					throw new Exception (relationName + " relationship not found");

				long[] primaryids = new long[1];
            	primaryids[0] = targetAsset.getID();
            	lNewRelationship[0].setPrimaryIDs(primaryids);

            	// set relations
            	ArrayList list = new ArrayList();
            	for (int i = 0; i < relationTypeArray.length; i++) {
            		list.add(relationTypeArray[i]);
            	}
            	for (int i = 0; i < lNewRelationship.length; i++) {
            		list.add(lNewRelationship[i]);
            	}

            	// The combined list holds the source's existing types first, then the newly
            	// fetched ones.
            	RelationshipType [] types = new RelationshipType[list.size()];
            	for (int i = 0; i < list.size(); i++) {
            		types[i] = (RelationshipType)list.get(i);
            	}
            	sourceAsset.setRelationshipTypes(types);
	        	
			}
			// Target is updated first, then source. The final read bypasses the cache, so
			// assetsByID holds the target as the server returns it after both updates.
			targetAsset = assetUpdate(targetAsset);
			sourceAsset = assetUpdate(sourceAsset);
			assetReadFromServer(targetAsset.getID());
			
			return sourceAsset;
				
		} catch(Exception ex) {
			// Logs the names and IDs of both assets, then rethrows the original exception
			// unchanged.
			logger.error("Failed to establish relationship of endpoint asset - Name: [" + targetAsset + "] ID: [" + targetAsset.getID() + "] with service - Name: [" + sourceAsset + "] ID: [" + sourceAsset.getID() + "] due to: " + ex.getMessage(), ex);
			throw ex;
		} 
	}
	
	/**
	 * Linear search; an empty array gives false.
	 */
	private boolean contains(long [] idArray, long id) {
		for (int i = 0; i < idArray.length; i++) {
			if (id == idArray[i] )
				return true;
		}
		return false;
	}
	
	public Asset assetCreate(String name, String ver, long assetTypeId) 
		throws Exception 
	{
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry);
		// The version string goes through StringUtils.truncate with a limit of 128 before the
		// create call.
		ver = StringUtils.truncate(ver, 128);
		
		// The created asset is cached right away, so a later assetRead of its ID is served
		// locally.
		Asset asset = registry.assetCreate(authToken, name, ver, assetTypeId);
		cacheAsset(asset);		
		
		return asset;
	}

	/**
	 * Each call asks connCache for a token using this facade's uri, user and pass.
	 */
	private AuthToken getToken(FlashlineRegistryTr registry) throws Exception {
		return connCache.getAuthToken(uri , user, pass, registry);
	}
	
	/**
	 * The stub is shared per uri. It is the same object that the DIME methods and the heartbeat
	 * thread lock.
	 */
	private FlashlineRegistryTr getRegistry() throws Exception {
		return connCache.getFlashlineRegistry(uri);
	}
	
	/**
	 * Cache-first read. It can return a copy made before later lifecycle calls, which do not
	 * refresh the cache. assetReadFromServer always goes to the server.
	 */
	public Asset assetRead(long assetId) throws Exception {
		Asset found = (Asset) assetsByID.get(new Long(assetId));
		if(found != null) {
			return found;
		}
		return assetReadFromServer(assetId);
	}
	
	/**
	 * Always makes a remote read and overwrites the cached copy.
	 */
	private Asset assetReadFromServer(long assetId) throws Exception {
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry);
		Asset asset = registry.assetRead(authToken, assetId);		
		cacheAsset(asset);
		return asset;
	}

	/**
	 * The asset the server returns is cached and returned, not the one passed in.
	 */
	public Asset assetUpdate(Asset asset) throws Exception {
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry);
		asset = registry.assetUpdate(authToken, asset);
		cacheAsset(asset);
		return asset;
	}

	/**
	 * Submit, unsubmit, accept and unaccept change state on the server only; assetsByID is not
	 * refreshed.
	 */
	public void assetSubmit(long assetId) throws Exception {
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
		registry.assetSubmit(authToken, assetId);
	}
	
	public void assetUnsubmit(long assetId) throws Exception {
		FlashlineRegistryTr registry = getRegistry(); 
		AuthToken authToken = getToken(registry);
		registry.assetUnSubmit(authToken, assetId);
	}

	public void assetAccept(long assetId) throws Exception {
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry);
		registry.assetAccept(authToken, assetId);
	}

	/**
	 * Replaces the asset's assigned users on the given object, then saves it through assetUpdate.
	 */
	public Asset assetAssign(Asset asset, AssignedUser [] users) throws Exception 	{
		asset.setAssignedUsers(users);
		asset = assetUpdate(asset);
		cacheAsset(asset);
		return asset;
	}

	public void assetUnaccept(long assetId) throws Exception {
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
		registry.assetUnAccept(authToken, assetId);
	}

	/**
	 * The cache entry is removed only after the remote delete succeeds. On failure the error is
	 * logged, the exception is rethrown, and the cached asset stays.
	 */
	public void assetDelete(long assetId) throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
			registry.assetDelete(authToken, assetId);
			assetsByID.remove(new Long(assetId));
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Deactivate, retire, activate, register and unregister all log and rethrow on failure, and
	 * none of them touch assetsByID.
	 */
	public void assetInactivate(long assetId) throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
			registry.assetDeactivate(authToken, assetId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public void assetRetire(long assetId) throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
			registry.assetRetire(authToken, assetId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		
	}
	
	public void assetActivate(long assetId) throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
			registry.assetActivate(authToken, assetId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public void assetRegister(long assetId) throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
			registry.assetRegister(authToken, assetId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public void assetUnregister(long assetId) throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
			registry.assetUnRegister(authToken, assetId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Writes one string value at the given custom-data xpath. The server's updated asset replaces
	 * the cached copy.
	 */
	public Asset setCustomData(long assetId, String xpathField, String value)
			throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry);

			Asset updated = registry.assetUpdateCustomDataString(authToken,
					assetId, xpathField, value);
			cacheAsset(updated);
			return updated;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Same flow as the string setter, but goes through assetUpdateCustomDataNode.
	 */
	public Asset setCustomDataNode(long assetId, String xpathField, String value)
			throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry);
			Asset updated = registry.assetUpdateCustomDataNode(authToken,
							assetId, xpathField, value);
			cacheAsset(updated);
			return updated;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Sends all xpath/value pairs in one remote call. The two arrays are passed through as given,
	 * paired by position.
	 */
	public Asset setCustomData(
		long assetId, String[] xpathFields, String[] values) 
		throws Exception 
	{
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry);

			Asset updated = registry.assetUpdateCustomDataStringArray(
				authToken, assetId, xpathFields, values);
			cacheAsset(updated);
			return updated;

		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Reads directly from the server each time; the asset cache is not consulted.
	 */
	public String getCustomData(long assetId, String xpathField)
			throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry);
			return registry.assetReadCustomDataString(authToken, assetId,
					xpathField);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	public String getCustomDataNode(long assetId, String xpathField)
			throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry);
			return registry
					.assetReadCustomDataNode(authToken, assetId, xpathField);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
    /**
     * Results are cached by type name. A missing type returns null and is not cached, so it is
     * queried again on the next call. When the name query returns several types, the first is
     * used.
     */
    public CategorizationType getCategorizationType(String type) throws Exception {
    	if (categorizationTypes.containsKey(type)) {
    		return categorizationTypes.get(type);
    	}
    	FlashlineRegistryTr registry = getRegistry();
        AuthToken authToken = getToken(registry); 
        
        CategorizationTypeCriteria lCriteria = new CategorizationTypeCriteria();
        lCriteria.setNameCriteria(type);
        CategorizationType[] lTypes = registry.categorizationTypeQuery(authToken,lCriteria);
        
        if(lTypes == null || lTypes.length == 0) { 
        	return null;
        }
             
        CategorizationType lType = lTypes[0];
        categorizationTypes.put(type, lType);
        return lType;
    }
    
    /**
     * All categorizations of a type are read once and cached; every call then keeps those whose
     * recursive name is in values. An empty values collection gives an empty list, and results
     * keep the server's order.
     */
    public List<Categorization> getCategorizations(String type, Collection<String> values) throws Exception {
    	Categorization[] categorizationRead;
    	if (categorizations.containsKey(type)) {
    		categorizationRead = categorizations.get(type);
    	} else {
	    	CategorizationType lType = getCategorizationType(type);
	    	FlashlineRegistryTr registry = getRegistry();
	        AuthToken authToken = getToken(registry); 
	        
	        categorizationRead = registry.categorizationReadByType(authToken,lType, true, true);
	        categorizations.put(type, categorizationRead);
    	}
    	List<Categorization> results = new ArrayList<Categorization>();
    	for (Categorization lcat : categorizationRead) {
    		if (values.contains(lcat.getRecursiveName())) {
    			results.add(lcat);
    		}
    	}
        return results;
    }


    /**
     * The server query is non-exact, so matching is done here by comparing whole names without
     * regard to case. For example, "sync" matches "Sync" but not "Sync Tools". Returns null when
     * nothing matches.
     */
    public ProjectSummary getProject(String pName) throws Exception {
    	FlashlineRegistryTr lRegistry = getRegistry(); 
    	AuthToken lAuthToken = getToken(lRegistry);
        
        ProjectCriteria lCriteria = new ProjectCriteria();
        lCriteria.setNameCriteria(pName);
        lCriteria.setExactMatchCriteria("false");
        ProjectSummary[] lProjects = lRegistry.projectQuerySummary(lAuthToken, lCriteria);
        for (ProjectSummary lProject : lProjects) {
        	if (lProject.getName().equalsIgnoreCase(pName)) 
        		return lProject;
        }
        
        return null;
    }

	/**
	 * The leader is the first user returned for this facade's user name. The department is the
	 * first one returned by an unfiltered query. If either query comes back empty, indexing
	 * element 0 throws.
	 */
	public Project createProject(String pName) throws Exception {
		FlashlineRegistryTr lRegistry = getRegistry();
		AuthToken lAuthToken = getToken(lRegistry);
		
		Project lProject = new Project();
		ProjectEntities lProjectEntities = new ProjectEntities();
		UserCriteria lUserCriteria = new UserCriteria();
    	lUserCriteria.setNameCriteria(user);
		RegistryUser[] lUsers = lRegistry.userQuery(lAuthToken, lUserCriteria);
		Department[] lDepartments = lRegistry.departmentQuery(lAuthToken, new DepartmentCriteria());
		lProjectEntities.setLeaderIDs(new String[] {String.valueOf(lUsers[0].getID())});
		lProject.setName(pName);
		lProject.setDepartmentID(lDepartments[0].getID());
		return lRegistry.projectCreate(lAuthToken, lProject, lProjectEntities);
	}

	/**
	 * Attaches pData to the stub and calls the create inside the lock, so the attachment goes with
	 * this call and not with a heartbeat NOOP.
	 */
	public MetadataEntrySummary assetMetadataCreate(MetadataEntrySummary entry, byte[] pData) 
		throws Exception 
	{
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
		synchronized(registry) {
			SOAPUtil.writeDIMEAttachment((Stub)registry, pData);	
			registry.assetMetadataCreateDIME(authToken, entry);			
		}
		// Read the asset's entries back and return the one with the highest ID.
	    MetadataEntrySummary[] mes = registry.assetMetadataRead(authToken, entry.getEntityID());
		MetadataEntrySummary result = null;
		long maxID = -1;
		// Highest ID wins. For example, entries with IDs 5, 9 and 7 give 9. An empty result gives
		// null.
		for (int i = 0; i < mes.length; i++) {
			MetadataEntrySummary me = mes[i];
			long id = me.getID();
			if (id > maxID) {
				maxID = id;
				result = me;
			}
		}
		return result;
	}
	
	/**
	 * Same steps as the byte[] variant, with the data passed as a String attachment.
	 */
	public MetadataEntrySummary assetMetadataCreate(MetadataEntrySummary entry, String data) 
		throws Exception 
	{
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
		synchronized(registry) {
			SOAPUtil.writeDIMEAttachment((Stub)registry, data);	
			registry.assetMetadataCreateDIME(authToken, entry);			
		}
		// Read the asset's entries back and return the one with the highest ID.
	    MetadataEntrySummary[] mes = registry.assetMetadataRead(authToken, entry.getEntityID());
		MetadataEntrySummary result = null;
		long maxID = -1;
		for (int i = 0; i < mes.length; i++) {
			MetadataEntrySummary me = mes[i];
			long id = me.getID();
			if (id > maxID) {
				maxID = id;
				result = me;
			}
		}
		return result;
	}
	
	/**
	 * Same locking as create: the attachment and the update call must not be split by a NOOP.
	 * Nothing is returned or cached.
	 */
	public void assetMetadataUpdate(MetadataEntrySummary entry, String data) 
		throws Exception 
	{
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
		synchronized(registry) {
			SOAPUtil.writeDIMEAttachment((Stub)registry, data);	
			registry.assetMetadataUpdateDIME(authToken, entry);
		}
	}
	
	public Map<MetadataEntrySummary, String> assetMetadataRead(long assetID)
		throws Exception
	{
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
	
		MetadataEntrySummary[] mes;
		String[] contents;
		// Attachments are read from the response the stub last received; the lock on the stub
		// keeps a heartbeat NOOP from coming in between, so they belong to the call just above.
		// Entries and contents are paired by position, and the counts must match.
		synchronized(registry) {
			mes = registry.assetMetadataReadDIME(authToken, assetID);
			contents = SOAPUtil.readDIMEAttachment((Stub)registry);
		}
		// Pairing by position needs equal counts. For example, 3 entries with 2 contents throws
		// instead of leaving one entry without content.
		if((mes.length != contents.length)) {
			throw new MetadataIntrospectionException("Unexpected results of assetMetadataRead: content length ["
					+ contents.length + "] doesn't match number of metadata entries [" + mes.length + "].");			
		}
		
		// A HashMap keyed by the summary objects, so the server's entry order is not kept.
		Map<MetadataEntrySummary, String> results = new HashMap<MetadataEntrySummary, String>();
		for(int i = 0; i<mes.length; i++) {
			results.put(mes[i], contents[i]);
		}
		
		return results;
	}
	
	/**
	 * Returns the first entry of the given type in the map's iteration order. If several entries
	 * share the type, which one comes back is not determined by the server's order. Returns null
	 * when none match.
	 */
	public Map.Entry<MetadataEntrySummary, String> assetMetadataRead(long assetID,
			String entryType)
			throws Exception {
		Map<MetadataEntrySummary, String> metadataEntries = assetMetadataRead(assetID);

		for (Map.Entry<MetadataEntrySummary, String> metadataEntry : metadataEntries
				.entrySet()) {
			if (entryType.equals(metadataEntry.getKey().getEntryType())) {
				return metadataEntry;
			}
		}

		return null;
	}

	/**
	 * Summaries only, without contents; no attachment is read, so no lock is taken.
	 */
	public MetadataEntrySummary[] assetMetadataReadSummary(long assetID) throws Exception {
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
		return registry.assetMetadataRead(authToken, assetID);
	}

	/**
	 * Deletes a single metadata entry by its own ID, not by the asset's ID.
	 */
	public void assetMetadataDelete(long metadataEntryID) throws Exception {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
			registry.assetMetadataEntryDelete(authToken, metadataEntryID);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Store types searched by the one-argument getArtifactStore. A store whose type is not in this
	 * list cannot be found by name.
	 */
	private final String[] ARTIFACT_STORE_TYPES =
		new String[] {
			"MDS",
			"CHANGEMANDS",
			"CLEARQUEST",
			"FTP",
			"HTTP",
			"HTTPS",
			"PVCS",
			"Raw SCM",
			"Raw URI",
			"UNC"
	};
	
	/**
	 * Runs one query per type and collects every store whose name matches without regard to case.
	 * Exactly one match is required. For example, "Repo" found both as an FTP and as an HTTP store
	 * throws the duplicate error.
	 */
	public ArtifactStoreBean getArtifactStore(String artifactStoreName)
		throws Exception 
	{
		List<ArtifactStoreBean> results = new ArrayList<ArtifactStoreBean>();
		for(String artifactStoreType : ARTIFACT_STORE_TYPES) {
			results.addAll(getArtifactStore(artifactStoreName, artifactStoreType));
		}
		
		if(results.isEmpty()) {
			throw new MetadataIntrospectionException("Unable to find Artifact Store with name: " + artifactStoreName);
		}
		if(results.size()>1) {
			throw new MetadataIntrospectionException("Found more than one Artifact Store with name: " + artifactStoreName);
		}
		return results.get(0);
	}
	
	/**
	 * Queries by type only with the create flag false; names are filtered here. A null server
	 * result gives an empty list.
	 */
	private List<ArtifactStoreBean> getArtifactStore(String artifactStoreName, String artifactStoreType)
		throws Exception {
			
			FlashlineRegistryTr registry = getRegistry();
			// Gets the token straight from connCache, with the same arguments getToken uses.
			AuthToken authToken = connCache.getAuthToken(uri , user, pass, registry);
			ArtifactStoreCriteria asCriteria = new ArtifactStoreCriteria();
			asCriteria.setTypeCriteria(artifactStoreType);
			
			List<ArtifactStoreBean> results = new ArrayList<ArtifactStoreBean>();
			ArtifactStoreBean[] asBeans = registry.artifactStoreQuery(authToken, asCriteria, false);
			if(asBeans == null) {
				return results;
			}
			for(ArtifactStoreBean bean : asBeans) {
				if(bean.getName().equalsIgnoreCase(artifactStoreName)) {
					results.add(bean);
				}
			}
			
			return results;
		}
	
	public ArtifactStoreBean artifactStoreCreate(String basepath,
            						    String downloadBasepath,
                                        String host,
                                        String type,
                                        String version)
        throws Exception
    {
        // Calls the query with the create flag set, then returns the first bean of the result.
        FlashlineRegistryTr registry = getRegistry();
        AuthToken authToken = connCache.getAuthToken(uri , user, pass, registry);

        ArtifactStoreCriteria criteria = new ArtifactStoreCriteria();
        criteria.setBasepathCriteria(basepath);
        criteria.setDownloadBasepathCriteria(downloadBasepath);
        criteria.setHostCriteria(host);
        criteria.setTypeCriteria(type);
        criteria.setVersionSpecifier(version);

        ArtifactStoreBean[] beans = registry.artifactStoreQuery(authToken, criteria, true);      // true: create the artifact store

        return beans[0];
    }

	
	/**
	 * Resolution order: the local cache, then a server name query, then creation when the query is
	 * empty. If the query finds types but none has exactly this name (for example, only
	 * "WSDL-Summary" for "WSDL"), it throws instead of creating. Found and created types are
	 * cached.
	 */
	public MetadataEntryTypeSummary findOrCreateMetadataEntryType(String typeName)
		throws Exception 
	{
		// Check the cache.
		MetadataEntryTypeSummary found = 
			(MetadataEntryTypeSummary) metadataEntryTypesByName.get(typeName);
		if(found != null) {
			return found;
		}
		
		FlashlineRegistryTr registry = getRegistry();
		AuthToken authToken = getToken(registry); 
		
		// Query for an existing.
		MetadataEntryTypeCriteria criteria = new MetadataEntryTypeCriteria();
		criteria.setNameCriteria(typeName);
		MetadataEntryTypeSummary[] results = 
			registry.metadataEntryTypeQuery(authToken, criteria);
		if((results==null)||(results.length==0)) {
			// Not found. Create a new type.
			MetadataEntryTypeSummary result =
				registry.metadataEntryTypeCreate(authToken, typeName);
			metadataEntryTypesByName.put(typeName, result);						
			return result;
		}
		else {
			// Found at least one; look for an exact name match.
			for(int i = 0; i<results.length; i++) {
				if(results[i].getName().equals(typeName)) {
					metadataEntryTypesByName.put(typeName, results[i]);
					return results[i];
				}
			}
			
			throw new MetadataIntrospectionException("Unexpected exception: MetadataEntryTypeSummary not found: "
				+ typeName);						
		}
	}

	/**
	 * Uploads the file as an import bundle and waits for the server job to finish. IOException and
	 * InterruptedException are wrapped in MetadataIntrospectionException; other exceptions pass
	 * through.
	 */
	public void importBundle(File file) 
		throws Exception
	{
		try {
			if(file==null) {
				throw new IllegalArgumentException(
						"The specified file '" + file + "' cannot be null");
			}
	
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry); 
	
			String importFormat = "flashline";
			ImpExpJob job;			
			String description = "Import Assets";
			// Writing the file attachment and starting the job share one lock on the stub, so a
			// heartbeat NOOP cannot consume the attachment.
			synchronized(registry) {
				SOAPUtil.writeDIMEAttachment((Stub)registry, file);
				job = registry.importExecute(authToken, importFormat, null, description, null);
			}
	
			boolean completed = false;
			
			// Poll the job status once per second until done or timed out.
			int timeoutSeconds = connCache.getTimeoutSeconds();
			// Polls at most timeoutSeconds times, about one second apart. For example, a timeout
			// of 300 allows roughly 300 polls plus call time before the job is killed.
			for(int i = 0; i<timeoutSeconds; i++) {
				job = registry.importStatus(authToken, job);
				// Each poll's state is printed to standard output, not to the logger.
				System.out.println(i + ": Import Job [" + job.getID() + "] - State: " + job.getState());
				
				String state = job.getState();
				if(state.equals("completed")) {
					completed = true;
					break;
				}
				else if(state.equals("failed")) {
					throw new MetadataIntrospectionException("Import Job [" + job.getID() + "] has failed: " + job.getErrorMsg());
				}
				else if(state.equals("cancelled")) {
					throw new MetadataIntrospectionException("Import Job [" + job.getID() + "] has been cancelled");
				}
	
				Thread.sleep(1000);
			}

			// The job is killed on the server before the timeout error is thrown.
			if(!completed) {
				registry.importKill(authToken, job);
				throw new MetadataIntrospectionException(
						"Import Job [" + job.getID() + "] failed to complete within " + timeoutSeconds + " seconds and has been cancelled.");
			}
			
			// Reached only after the completed state; failed or cancelled jobs throw before
			// cleanup.
			registry.importCleanup(authToken, job);
		}
		catch(IOException e) {
			throw new MetadataIntrospectionException(e);
		}
		catch (InterruptedException e) {
			throw new MetadataIntrospectionException(e);
		}
	}

	/**
	 * Opens a server transaction, then starts a heartbeat thread on the same stub and token and
	 * registers it under this facade's uri. commitTx or rollback should follow, since they close
	 * it. OpenAPIException is rethrown unchanged; anything else is wrapped.
	 */
	public void beginTx(NameValue[] lSuppressionValues)
			throws OpenAPIException, MetadataIntrospectionException {
		try {
			FlashlineRegistryTr registry = getRegistry();
			AuthToken authToken = getToken(registry);
			registry.beginTransaction(authToken, lSuppressionValues);

			ALERHeartBeatThread heartBeat = new ALERHeartBeatThread(registry,
					authToken);
			heartBeat.start();
			connCache.putHeartBeatThread(uri, heartBeat);
		} catch (OpenAPIException e1) {
			throw (e1);
		} catch (Exception e) {
			// Other exceptions, such as a failed remote call, are wrapped for the caller.
			throw new MetadataIntrospectionException(e);
		}
	}

	/**
	 * The heartbeat is closed before the commit. close only sets a flag and the thread is not
	 * joined, so a NOOP already in progress can still finish.
	 */
	public void commitTx() throws OpenAPIException, MetadataIntrospectionException {
		try {
			FlashlineRegistryTr registry = getRegistry();
			ALERHeartBeatThread heartBeat = connCache.getHeartBeatThread(uri); 
			if ( heartBeat != null)
				heartBeat.close();
			AuthToken authToken = getToken(registry);
			registry.commit(authToken);
		} catch (OpenAPIException pE) {
			throw pE;
		} catch (Exception e) {
			throw new MetadataIntrospectionException(e);
		}
	}

	/**
	 * Mirrors commitTx: closes the registered heartbeat if one exists, then rolls back the server
	 * transaction.
	 */
	public void rollback() throws OpenAPIException, MetadataIntrospectionException {
		try {
			FlashlineRegistryTr registry = getRegistry();
			ALERHeartBeatThread heartBeat = connCache.getHeartBeatThread(uri); 
			if ( heartBeat != null)
				heartBeat.close();
			AuthToken authToken = getToken(registry);
			registry.rollback(authToken);
		} catch (OpenAPIException pE) {
			throw pE;
		} catch (Exception e) {
			throw new MetadataIntrospectionException(e);
		}
	}
	
	/**
	 * Keeps an open transaction alive by periodically sending a NOOP
	 * until closed.
	 */
	static class ALERHeartBeatThread extends Thread implements Closeable {
		private FlashlineRegistryTr registry;
		private AuthToken token;
		/**
		 * Volatile because close is called from another thread while run reads the flag on each
		 * loop.
		 */
		private volatile boolean closed;
		private long waittime;

    	private static final long MIN_WAITTIME = 1000;
    	private static final long MAX_WAITTIME = 10000;
        
		public ALERHeartBeatThread(FlashlineRegistryTr registry,
				AuthToken token) {
			super("ALERHeartBeatThread");
			this.closed = false;
			this.registry = registry;
			this.token = token;
			
			// Waits a tenth of the stub timeout, capped at MAX_WAITTIME. For example, a 60000 ms
			// timeout gives 6000 ms, a 200000 ms timeout gives 10000 ms, and a non-positive
			// timeout gives 1000 ms.
			long stubTimeout = ((Stub)registry).getTimeout();
			if(stubTimeout <= 0) {
				waittime = MIN_WAITTIME;
			}
			else if(stubTimeout < (MAX_WAITTIME * 10)) {
				waittime = stubTimeout / 10;
			}
			else {
				waittime = MAX_WAITTIME;
			}
		}

		@Override
		public void close() {
			closed = true;
		}

		@Override
		public void run() {
			// The flag is checked only between iterations, so the thread can run up to one more
			// wait after close. If the NOOP throws, the error is logged, the sleep is skipped, and
			// the next NOOP is tried right away.
			while (!closed) {
				try {
					// Locked on the same stub as the DIME writes and reads, so a NOOP cannot be sent
					// between setting an attachment and the call that uses it, or between a call and
					// reading the attachments of its response.
					synchronized(registry) {
						registry.transactionNOOP(token);
					}
					// The sleep is outside the lock, so other calls on the stub can run between
					// NOOPs.
					Thread.sleep(waittime);
				} catch (Exception e) {
					ALERConnectionCache.getLogger().error(e);
				}
			}
		}
	}
   

}
