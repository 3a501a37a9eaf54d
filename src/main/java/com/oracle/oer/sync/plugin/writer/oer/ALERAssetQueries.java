/*
 * Looks up asset types, assets, asset summaries, categorizations and relationship types in an
 * asset registry through the FlashlineRegistryTr client. Almost every query takes a registry
 * client for the configured URI from the shared ALERConnectionCache, then an auth token for that
 * client and the stored credentials, builds a criteria object and returns the client's answer. The
 * one exception is assetGetMaxID, which asks the client directly without a token. Filters for the
 * combined asset queries are built as SearchTerm objects by small private helpers and joined in
 * getAssetCriteria. Related-asset lookups read relationship ids from an asset already in hand and
 * fetch each asset through the ALERFacade.
 */
package com.oracle.oer.sync.plugin.writer.oer;

import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.AssetSummary;
import com.flashline.registry.openapi.entity.AssetType;
import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.entity.Categorization;
import com.flashline.registry.openapi.entity.CategorizationType;
import com.flashline.registry.openapi.entity.RelationshipType;
import com.flashline.registry.openapi.query.AssetCriteria;
import com.flashline.registry.openapi.query.AssetTypeCriteria;
import com.flashline.registry.openapi.query.CategorizationTypeCriteria;
import com.flashline.registry.openapi.query.RelationshipTypeCriteria;
import com.flashline.registry.openapi.query.SearchTerm;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTr;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ALERAssetQueries
{
    private static final String ASSET_REG_STATUS_REGISTERED = "REGISTERED";
    private static final String ASSET_REG_STATUS_REJECTED = "REJECTED";
    private static final String ASSET_REG_STATUS_UNDER_REVIEW = "UNDER_REVIEW";
    private static final String ASSET_REG_STATUS_PENDING_REVIEW = "PENDING_REVIEW";
    private static final String ASSET_REG_STATUS_SUBMITTED = "SUBMITTED";
    private static final String ASSET_REG_STATUS_UNSUBMITTED = "UNSUBMITTED";
    private static final String ASSET_REG_STATUS_UNDEFINED = "UNDEFINED";

    /**
     * Process-wide cache from ALERConnectionCache.getInstance(), shared by every instance;
     * getRegistry passes it uri and getToken passes uri, user, pass and the client on each call.
     */
    private ALERConnectionCache connCache;
    /**
     * Used for per-id asset reads in the related-asset lookups and for the asset type id in
     * assetQueryByHarvesterProp; every other query goes to the registry client directly.
     */
    private ALERFacade facade;
    private String uri;
    private String user;
    private String pass;
    private MetadataLogger logger = MetadataManager.getLogger(ALERAssetQueries.class);

    public ALERAssetQueries(String uri,String user,String pass)
    {
        this.uri = uri;
        this.user = user;
        this.pass = pass;
        // The facade is handed this instance, so the two objects hold references to each other;
        // the second constructor instead takes a facade the caller already built.
        this.facade = new ALERFacade(uri,user,pass,this);
        this.connCache = ALERConnectionCache.getInstance();
    }

    public ALERAssetQueries(String uri,String user,String pass,ALERFacade facade)
    {
        this.uri = uri;
        this.user = user;
        this.pass = pass;
        this.facade = facade;
        this.connCache = ALERConnectionCache.getInstance();
    }



    /**
     * The token is asked for against a specific client, so callers fetch the registry first and
     * pass it in; every query method here keeps that order.
     */
    private AuthToken getToken(FlashlineRegistryTr registry) throws Exception
    {
        return connCache.getAuthToken(uri,user,pass,registry);
    }

    private FlashlineRegistryTr getRegistry() throws Exception
    {

        return connCache.getFlashlineRegistry(uri);
    }
 
    public AssetType getAssetType(long assetTypeID) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        return fr.assetTypeRead(getToken(fr), assetTypeID);
    }


    /**
     * Resolves the name indirectly: MetadataManager supplies a configured UUID, and the registry
     * is then queried by that UUID rather than by name. A null or empty UUID throws at once, and
     * an empty UUID query result also throws; otherwise the first returned type's id is used.
     */
    public long getAssetTypeID(String assetTypeName) throws Exception
    {
        AssetType[] assetTypes = null;

        //Try to get the asset type UUID from the metadata Manager
        String uuid = MetadataManager.getInstance().getAssetTypeUUID(assetTypeName);
        if ((uuid != null) && (!uuid.equals("")))
        {
            assetTypes = assetTypeQueryByUUID(uuid);

            if (assetTypes.length > 0)
            {
                return assetTypes[0].getID();
            }
            else
            {
                //No asset type found for the UUID
                throw new Exception("No asset type UUID configured for name "+assetTypeName);
            }

        }
        else
        {
            //No UUID known for the name
            throw new Exception("No asset type exists with name "+assetTypeName);
        }
    }

    /**
     * Resolves the name by asking the registry directly, without the UUID lookup that
     * getAssetTypeID relies on.
     */
    public long getAssetTypeIDNoCache(String assetTypeName) throws Exception
    {
        //Query the registry for asset types by name
        AssetType[] assetTypes = assetTypeQuery(assetTypeName, null);

        //Find the exact name match
        for (AssetType assetType:assetTypes)
        {
           // Only a case-sensitive exact name match is accepted, whatever else the name query
           // returns; the first one in array order wins, and no match falls through to the
           // exception below.
           if (assetType.getName().equals(assetTypeName))
           {
               return assetType.getID();
           }
        }

        throw new Exception("No asset type exists with name "+assetTypeName);
    }

    /**
     * Either criterion may be null; getAssetTypeIDNoCache passes null for the archetype and only
     * filters by name.
     */
    public AssetType[] assetTypeQuery(String nameCriteria, String archeTypeCriteria) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetTypeCriteria atc = new AssetTypeCriteria();
        atc.setNameCriteria(nameCriteria);
        atc.setArcheTypeCriteria(archeTypeCriteria);
        
        return fr.assetTypeQuery(authToken, atc);
    }

    /**
     * Filters with a single search term under key "uuid" that has a value but no operator or value
     * type set, so those are left to the registry's defaults.
     */
    public AssetType[] assetTypeQueryByUUID(String uuid) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetTypeCriteria atc = new AssetTypeCriteria();
        SearchTerm lTerm = new SearchTerm();
        lTerm.setKey("uuid");
        lTerm.setValue(uuid);
        atc.setSearchTerms(new SearchTerm[]{lTerm});
        return fr.assetTypeQuery(authToken, atc);
    }

    /**
     * Uses the dedicated UUID field of AssetCriteria; assetQuery(String) reaches assets by UUID
     * through a search term on a path key instead.
     */
    public Asset[] assetQueryByUUID(String uuid) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetCriteria atc = new AssetCriteria();
        atc.setUUIDCriteria(uuid);
        return fr.assetQuery(authToken, atc);
    }

    /**
     * Merges two arrays of search terms into one, dropping duplicates.
     * @param pOriginalTerms
     * @param pNewTerms
     * @return 
     */
    private SearchTerm[] mergeSearchTerms(SearchTerm[] pOriginalTerms, SearchTerm[] pNewTerms)
    {
        // Duplicates are dropped only as far as SearchTerm's equals and hashCode recognize them,
        // and the HashSet does not keep the input order. Both arrays must be non-null, because
        // Arrays.asList on a null array throws.
        Set<SearchTerm> lSet = new HashSet<SearchTerm>();
        
        lSet.addAll(Arrays.asList(pOriginalTerms));
        lSet.addAll(Arrays.asList(pNewTerms));
        
                
        return lSet.toArray(new SearchTerm[lSet.size()]);
    }
    
    /**
     * Defaults to active assets only, the opposite of getAssetCriteria's five-argument form, which
     * defaults to including inactive ones.
     */
    public Asset[] assetQueryBySearchTerm(SearchTerm[] pSearchTerms) throws Exception
    {
        return assetQueryBySearchTerm(pSearchTerms,true);
    }
    
    public Asset[] assetQueryBySearchTerm(SearchTerm[] pSearchTerms,boolean activeOnly) throws Exception
    {
        FlashlineRegistryTr lFlashlineRegistry = getRegistry();
        AuthToken lAuthToken = getToken(lFlashlineRegistry);

        AssetCriteria lCriteria = new AssetCriteria();

        // With activeOnly the caller's terms go through mergeSearchTerms, so a null pSearchTerms
        // array throws there; without it the array is set on the criteria unchanged.
        if (activeOnly)
        {
            //Build the search term to ensure that only active assets are read
            SearchTerm lStatusSearchTerm = new SearchTerm();
            lStatusSearchTerm.setKey("status");
            lStatusSearchTerm.setOperator("eq");
            lStatusSearchTerm.setValue("0");
            lStatusSearchTerm.setValueType("number");
            
            lCriteria.setSearchTerms(mergeSearchTerms(pSearchTerms, new SearchTerm[]{lStatusSearchTerm}));
        }
        else
        {
            lCriteria.setSearchTerms(pSearchTerms);
            
        }
            
        return lFlashlineRegistry.assetQuery(lAuthToken, lCriteria);
    }
    
    /**
     * Uses the first categorization type the name query returns. If none is returned, the [0]
     * index throws. Returns null when no categorization of that type has exactly the name leafName.
     */
    public Categorization getCategorization(String catType,String leafName) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        CategorizationTypeCriteria lCriteria = new CategorizationTypeCriteria();
        lCriteria.setNameCriteria(catType);    

        CategorizationType[] lTypes = fr.categorizationTypeQuery(authToken, lCriteria);
        logger.debug("Cat length="+lTypes.length);

        CategorizationType lType = lTypes[0];

        Categorization[] cats = fr.categorizationReadByType(authToken, lType, true, true);
        for (int i=0; i<cats.length; i++)
        {
            logger.debug("found cat[]="+cats[i].getName());
            if (cats[i].getName().equals(leafName))
            {
                return cats[i];
            }
        }
        return null;
    }

    /**
     * Converts a status name to the registry code string, ignoring case; for example "submitted"
     * gives "50" and "Registered" gives "100". Null or any unlisted name gives null, which
     * getRegSearchTerm then turns into no filter at all.
     */
    private String getRegistrationStatus(String regSt)
    {
        if ((regSt!=null) && (regSt.equalsIgnoreCase(ASSET_REG_STATUS_REGISTERED))) return "100";
        if ((regSt!=null) && (regSt.equalsIgnoreCase(ASSET_REG_STATUS_REJECTED))) return "55";
        if ((regSt!=null) && (regSt.equalsIgnoreCase(ASSET_REG_STATUS_UNDER_REVIEW))) return "52";
        if ((regSt!=null) && (regSt.equalsIgnoreCase(ASSET_REG_STATUS_PENDING_REVIEW))) return "51";
        if ((regSt!=null) && (regSt.equalsIgnoreCase(ASSET_REG_STATUS_SUBMITTED))) return "50";
        if ((regSt!=null) && (regSt.equalsIgnoreCase(ASSET_REG_STATUS_UNSUBMITTED))) return "10";
        if ((regSt!=null) && (regSt.equalsIgnoreCase(ASSET_REG_STATUS_UNDEFINED))) return "55";

        return null;
    }


    /**
     * Returns the assets on the primary side of the named relationship of srcAsset. If the asset
     * has no relationship with that name the result is an empty array, not null.
     */
    public Asset[] getRelatedAssetsByPrimary(Asset srcAsset, String relationship) throws Exception
    {
        //first get the assets related to this asset
        ArrayList list = new ArrayList();

        //find the relationship object
        RelationshipType rt = getRelationshipType(srcAsset, relationship);

        //get the ids from the relationship based on the primary relation
        if (rt!=null)
        {
            // Each id costs a separate facade read, so a relationship with many ids means as many
            // round trips.
            long[] priIds = rt.getPrimaryIDs();

            for (int i=0; i<priIds.length; i++)
            {
                Asset asset = facade.assetRead(priIds[i]);
                // Ids the facade cannot resolve (null) are skipped silently; assets flagged
                // deleted are skipped but logged at debug level.
                if ( (asset != null) )
                {
                    if (!asset.isDeleted())
                    {
                        list.add(asset);
                        logger.debug("Added asset to the list." +
                                " ID: [" + asset.getID() + "]" +
                                " Status: [" + asset.getActiveStatus() + "]" +
                                " Status Base Name: [" + asset.getActiveStatusBaseName() + "");
                    }
                    else
                    {
                        logger.debug("Skipping asset as marked as DELETED." +
                                " ID: [" + asset.getID() + "]" +
                                " Status: [" + asset.getActiveStatus() + "]" +
                                " Status Base Name: [" + asset.getActiveStatusBaseName() + "");
                    }
                }
            }
        }
        return (Asset[]) list.toArray(new Asset[]{});

    }



    /**
     * Same walk as getRelatedAssetsByPrimary but over the secondary ids, and without any logging
     * of kept or skipped assets.
     */
    public Asset[] getRelatedAssets(Asset srcAsset, String relationship) throws Exception
    {
        //first get the assets related to this asset
        ArrayList list = new ArrayList();
        
        //find the relationship object
        RelationshipType rt = getRelationshipType(srcAsset, relationship);

        //get the ids from the relationship based on the secondary
        if (rt!=null)
        {
            long[] secIds = rt.getSecondaryIDs();

            for (int i=0; i<secIds.length; i++)
            {
                Asset asset = facade.assetRead(secIds[i]);
                if ( (asset != null) && (!asset.isDeleted()) )
                {
                    list.add(asset);
                }
            }
        }
        return (Asset[]) list.toArray(new Asset[]{});

    }

    /**
     * Scans only the relationship types already carried on srcAsset, with no registry call; the
     * first case-sensitive name match is returned, and null means no match.
     */
    public RelationshipType getRelationshipType(Asset srcAsset, String relationship) throws Exception
    {

        RelationshipType[] allRelationshipTypes = srcAsset.getRelationshipTypes();

        logger.debug("relationship to match: " + relationship);

        for (int i=0; i<allRelationshipTypes.length; i++)
        {
            if (allRelationshipTypes[i].getName().equals(relationship))
            {
                RelationshipType rType = allRelationshipTypes[i];
                // The id dumps are guarded because they loop over both id arrays; with debug off
                // the match is returned without that work.
                if (logger.isDebugEnabled())
                {
                    logger.debug("found a match for: " + relationship);

                    long[] priIds = rType.getPrimaryIDs();
                    for (int ii=0; ii<priIds.length; ii++)
                    {
                        logger.debug("priIds["+ii+"]="+priIds[ii]);
                    }

                    long[] secIds = rType.getSecondaryIDs();
                    for (int iii=0; iii<secIds.length; iii++)
                    {
                        logger.debug("secIds["+iii+"]="+secIds[iii]);
                    }
                }
                return rType;
            }
        }

        logger.debug("no relationship matched for: " + relationship);

        return null;
    }

    /**
     * Ids are sent as strings in the term's values array under key "id" with operator "EQ"; null
     * or empty input gives null, so no id filter is added.
     */
    private SearchTerm getAssetIdSearchTerm(String[] assetIds)
    {
        if ( (assetIds != null) && (assetIds.length > 0) )
        {
            logger.debug("asset query: adding asset names query:");
            SearchTerm lSearchTerm = new SearchTerm();

            lSearchTerm.setKey("id");
            lSearchTerm.setValues(assetIds);
            lSearchTerm.setOperator("EQ");
            return lSearchTerm;
        }
        return null;
    }


    /**
     * Null or blank status gives no term. The untrimmed string is what goes to
     * getRegistrationStatus, so a padded value such as " REGISTERED " is not recognized and also
     * yields null.
     */
    private SearchTerm getRegSearchTerm(String regStatus)
    {
        if ( (regStatus != null) && (regStatus.trim().length()>0) )
        {
            logger.debug("asset query: asset reg status:"+regStatus);
        
            SearchTerm lSearchTerm = new SearchTerm();

            lSearchTerm.setKey("search.assets.registrationstatus");
            lSearchTerm.setOperator("eq");

            String statusCode = getRegistrationStatus(regStatus);
            // A non-blank but unknown status drops the filter entirely rather than failing, so the
            // query then matches every registration status.
            if (statusCode != null)
            {
                lSearchTerm.setValue(statusCode);
                return lSearchTerm;
            }
        }
        return null;
    }
    
    /**
     * Names are passed through unchanged under "LIKE"; nothing adds a wildcard here, unlike
     * assetQueryByNameStartsWith, which appends "%".
     */
    private SearchTerm getNameSearchTerm(String[] names)
    {
        if ( (names != null) && (names.length > 0) )
        {
            logger.debug("asset query: adding asset names query:");
            SearchTerm lSearchTerm = new SearchTerm();

            lSearchTerm.setKey("name");
            lSearchTerm.setValues(names);
            lSearchTerm.setOperator("LIKE");
            return lSearchTerm;
        }
        return null;
    }

    /**
     * Each harvester categorization is resolved through getCategorization, which makes its own
     * registry calls, so each entry costs a type query plus a read. Entries whose value is not
     * found are left out silently; a type name the query does not return at all throws from
     * getCategorization.
     */
    private SearchTerm[] getCategorizationSearchTerm(com.oracle.oer.integration.harvester.Categorization[] cats) throws Exception
    {    
        logger.debug("asset query: adding asset categorization query:");
        ArrayList list = new ArrayList();
        for (int i=0; i<cats.length; i++)
        {
            Categorization cat = getCategorization(cats[i].getType(), cats[i].getValue());

            if (cat != null)
            {
                SearchTerm lSearchTerm = new SearchTerm();

                // For example, a categorization with type id 12 and id 345 gives key
                // "categorization.12" with value "345" and operator "EQ".
                lSearchTerm.setKey("categorization."+cat.getTypeID());
                lSearchTerm.setValue((new Long(cat.getID())).toString());
                lSearchTerm.setOperator("EQ");

                list.add(lSearchTerm);
            }
        }

        return (SearchTerm[]) list.toArray(new SearchTerm[]{});
    }

    /**
     * Summary form of assetQuery(long), restricted only by asset type.
     */
    public AssetSummary[] assetQuerySummary(long assetTypeId) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetCriteria ac = new AssetCriteria();
        logger.debug("asset query: asset type id:"+assetTypeId);
        ac.setAssetTypeCriteria(assetTypeId);
        
        return fr.assetQuerySummary(authToken, ac);
    }


    /**
     * The only query here that calls the client without fetching an auth token.
     */
    public long assetGetMaxID() throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();    
        return fr.getAssetMaxID();
    }



    public Asset[] assetQuery(long assetTypeId) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();    
        AuthToken authToken = getToken(fr);
        
        AssetCriteria ac = new AssetCriteria();
        logger.debug("asset query: asset type id:"+assetTypeId);
        ac.setAssetTypeCriteria(assetTypeId);
        
        return fr.assetQuery(authToken, ac);
    }

    /**
     * Sets the exact-match flag so the name is matched whole within the given asset type.
     */
    public Asset[] assetQuery(String name, long assetTypeId) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetCriteria ac = new AssetCriteria();
        ac.setExactMatchCriteria("true");
        logger.debug("asset query: asset type id:"+assetTypeId);
        ac.setAssetTypeCriteria(assetTypeId);
        ac.setNameCriteria(name);

        return fr.assetQuery(authToken, ac);
    }

    /**
     * Defaults activeOnly to false, so inactive assets are included unless the six-argument form
     * asks otherwise.
     */
    private AssetCriteria getAssetCriteria(long assetTypeId, String regStatus, com.oracle.oer.integration.harvester.Categorization[] cats, String[] names, String[] assetIds)  throws Exception
    {
        return getAssetCriteria(assetTypeId, regStatus, cats, names, assetIds, false);
    }

    /**
     * Collects every filter that applies into one list in a fixed order: ids, name, registration
     * status, categorizations, then the active flag. For example, type 5, status "submitted",
     * names {"Order%"}, activeOnly true gives a name LIKE term, a registration status term with
     * value "50", a status term with value "0", and asset type criteria 5.
     */
    private AssetCriteria getAssetCriteria(long assetTypeId, String regStatus, com.oracle.oer.integration.harvester.Categorization[] cats, String[] names, String[] assetIds,boolean activeOnly)  throws Exception
    {
        AssetCriteria ac = new AssetCriteria();

        ArrayList list = new ArrayList();

        if ((assetIds != null) && (assetIds.length > 0)) {
            SearchTerm st = getAssetIdSearchTerm(assetIds);
            list.add(st);
        }

        // Because && binds tighter than ||, this block runs when names are non-empty or regStatus
        // is non-null; each helper rechecks its own input and may still return null.
        if ((names != null) && (names.length > 0) || regStatus != null) {
            SearchTerm nameStatusSearch = getNameSearchTerm(names);
            if (nameStatusSearch != null) {
                list.add(nameStatusSearch);
            }

            SearchTerm regStatusSearch = getRegSearchTerm(regStatus);
            if (regStatusSearch != null)
                list.add( regStatusSearch );
        }

        if ((cats != null) && (cats.length > 0))
        {
            SearchTerm[] st = getCategorizationSearchTerm(cats);
            list.addAll(Arrays.asList(st));
        }

        // Unlike assetQueryBySearchTerm, this status term uses operator "EQ" and sets no value
        // type.
        if (activeOnly)
        {
            //Only allow active assets
            SearchTerm activeSearchTerm = new SearchTerm();
            activeSearchTerm.setKey("status");
            activeSearchTerm.setValue("0");
            activeSearchTerm.setOperator("EQ");

            list.add(activeSearchTerm);
        }

        SearchTerm[] sts = (SearchTerm[])list.toArray(new SearchTerm[]{});
        // When no filter applies the criteria carries no search terms at all rather than an empty
        // array.
        if (sts!=null && sts.length>0)
        {
            ac.setSearchTerms(sts);
        }

        // A zero or negative type id leaves the type unrestricted, so such a call can span all
        // asset types.
        if (assetTypeId > 0)
        {
            logger.debug("asset query: asset type id:"+assetTypeId);
            ac.setAssetTypeCriteria(assetTypeId);
        }

        return ac;
    }
    
    /**
     * Includes inactive assets, because it uses the five-argument getAssetCriteria.
     */
    public AssetSummary[] assetQuerySummary(long assetTypeId, String regStatus, 
            com.oracle.oer.integration.harvester.Categorization[] cats, String[] names, String[] assetIds) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        
        AssetCriteria ac = getAssetCriteria(assetTypeId, regStatus, cats, names, assetIds);
        
        return fr.assetQuerySummary(authToken, ac);            
    }

    public AssetSummary[] assetQuerySummary(long assetTypeId, String regStatus,
                                            com.oracle.oer.integration.harvester.Categorization[] cats,
                                            String[] names,
                                            String[] assetIds,
                                            boolean activeOnly) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);


        AssetCriteria ac = getAssetCriteria(assetTypeId, regStatus, cats, names, assetIds, activeOnly);

        return fr.assetQuerySummary(authToken, ac);
    }
    
    
    /**
     * Full-asset counterpart of the five-argument assetQuerySummary; inactive assets are included.
     */
    public Asset[] assetQuery(long assetTypeId, String regStatus, 
                              com.oracle.oer.integration.harvester.Categorization[] cats, String[] names, String[] assetIds) throws Exception
    {
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);
        
        AssetCriteria ac = getAssetCriteria(assetTypeId, regStatus, cats, names, assetIds);        

        return fr.assetQuery(authToken, ac);            
    }

    /**
     * Matches the UUID through the path key "/asset/mandatory-data/uuid" and returns only the
     * first asset, or null when the result is null or empty.
     */
    public Asset assetQuery(String uuid) throws Exception {
    	FlashlineRegistryTr fr = getRegistry();
    	AuthToken authToken = this.getToken(fr);

    	AssetCriteria ac = new AssetCriteria();

    	SearchTerm st = setSearchTerm("/asset/mandatory-data/uuid", "eq", uuid, null, null);//query for uuid

    	ac.setSearchTerms(new SearchTerm[]{st} );

    	Asset[] assets = fr.assetQuery(authToken, ac);


    	if (assets != null && assets.length > 0) {
    		return assets[0];
    	}

    	return null;
    }


    /**
     * Sets all five fields, including those passed as null, so the caller decides which parts of
     * the term stay empty.
     */
    private SearchTerm setSearchTerm(String key, String operator, String value, String valueType, String[] values)
    {
        SearchTerm st = new SearchTerm();
        st.setKey(key);
        st.setOperator(operator);
        st.setValue(value);
        st.setValueType(valueType);
        st.setValues(values);



        return st;
    }


    /**
     * Returns null rather than an empty array when nothing matches, so callers must check for null
     * before iterating.
     */
    public Asset[] assetQueryByName(String assetName) throws Exception
    {

        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);


        AssetCriteria ac = new AssetCriteria();
        ac.setNameCriteria(assetName);

        Asset[] assets = fr.assetQuery(authToken, ac);


        if (assets != null && assets.length > 0) {
            return assets;
        }


        return null;
    }

    /**
     * Wraps the single id in a one-element array for the SFID criteria.
     */
    public Asset[] assetQueryBySFID(String sfid) throws Exception
    {
          
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetCriteria ac = new AssetCriteria();
        ac.setSFIDCriteria(new String[]{sfid});
        
        
        return fr.assetQuery(authToken, ac);
    }
    
    
    /**
     * Builds a prefix match by appending "%", so "Order" is sent as "Order%" under "LIKE",
     * combined with an exact "EQ" match on version.
     */
    public AssetSummary [] assetQueryByNameStartsWith(String namePrefix,String version) throws Exception
    {
          
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetCriteria ac = new AssetCriteria();
        
        SearchTerm st1 = new SearchTerm("/asset/mandatory-data/name","LIKE",null,namePrefix+"%",null,null);
        
        SearchTerm st2 = new SearchTerm("/asset/mandatory-data/version","EQ",null,version,null,null);
        
        ac.setSearchTerms(new SearchTerm[]{st1,st2});
        
        return fr.assetQuerySummary(authToken, ac);
    }

    /**
     * Exact "EQ" match on the mandatory name path, returning summaries; several assets sharing the
     * name all come back.
     */
    public AssetSummary [] assetQueryByNameExactMatch(String pName) throws Exception
    {
          
        FlashlineRegistryTr fr = getRegistry();
        AuthToken authToken = getToken(fr);

        AssetCriteria ac = new AssetCriteria();
        
        SearchTerm st1 = new SearchTerm("/asset/mandatory-data/name","EQ",null,pName,null,null);
           
        ac.setSearchTerms(new SearchTerm[]{st1});
              
        return fr.assetQuerySummary(authToken, ac);
    }

    
   /**
    * Finds assets of one type whose harvester-stored property named by searchTerm equals
    * searchValue, optionally also requiring a matching deployment URL.
    */
   public Asset[] assetQueryByHarvesterProp(String searchValue, String deploymentURL, String assetType, String searchTerm) throws Exception {

       //property names use underscores instead of spaces
       searchTerm= searchTerm.replace(' ','_');



         AssetCriteria criteria = new AssetCriteria();

         // The type id comes from the facade, not from getAssetTypeID, and is sent as a
         // number-typed "EQ" term on "assettypeid".
         long assetTypeID= facade.getAssetType(assetType);

         SearchTerm st1 = new SearchTerm("assettypeid","EQ",null,Long.toString(assetTypeID),"number",null);
         SearchTerm st2 = new SearchTerm("metadata.internal.introspector.store/sync/" + searchTerm, "EQ", null,searchValue,"string",null);

         // A null deploymentURL simply omits the third term, so results then span all deployments.
         if(deploymentURL != null)
         {
             SearchTerm st3 = new SearchTerm("metadata.internal.introspector.store/sync/deployment-url" , "EQ", null,deploymentURL,"string",null);

             criteria.setSearchTerms(new SearchTerm[]{st1,st2,st3});

         }
         else
         {
             criteria.setSearchTerms(new SearchTerm[]{st1,st2});

         }


         FlashlineRegistryTr fr = getRegistry();
         AuthToken authToken = getToken(fr);

         return fr.assetQuery(authToken, criteria);
     }

    /**
     * Passes the name straight to the relationship type query and returns its result unfiltered,
     * so callers needing an exact match must check names themselves.
     */
    public RelationshipType[] relationshipTypeQueryByName(String pName) throws Exception
    {
        FlashlineRegistryTr lFlashlineRegistry = getRegistry();
        AuthToken lAuthToken = getToken(lFlashlineRegistry);

        RelationshipTypeCriteria lCriteria = new RelationshipTypeCriteria();
        lCriteria.setNameCriteria(pName);


        return lFlashlineRegistry.relationshipTypeQuery(lAuthToken, lCriteria);
    }
}
