/*
 * Constants that name advanced-metadata entry types and give their fixed numeric IDs, which
 * MetadataEntryEntity uses to choose how content is stored. The introspector store has no fixed
 * ID: it is kept in a static field set at run time and read by isXML and the CustomDataEntity
 * constructor.
 */
package com.oracle.oer.sync.oer.client.component.attributes;

/**
 * TypeDefinition ID constants for OER Advanced Metadata table.
 */
public class MetadataEntryTypes {
    
    public static final String INTERNAL_WSDL_SUMMARY = "internal.wsdl.summary";
    public static final int INTERNAL_WSDL_SUMMARY_ID = 100;
    
    public static final String INTERNAL_ARTIFACT_STORE = "internal.artifact.store";
    public static final int INTERNAL_ARTIFACT_STORE_ID = 111; 
    
    public static final String IMPORT_INFORMATION = "import.information";
    public static final int IMPORT_INFORMATION_ID = 112;
    
    public static final String SYNC_TYPEMAP = "sync.typemap";
    public static final int SYNC_TYPEMAP_ID = 113;
    
    public static final String INTERNAL_INTROSPECTOR_STORE = "internal.introspector.store";
    public static final String INTERNAL_INTROSPECTOR_MANIFEST_STORE = "internal.introspector.manifest.store";
    
    /**
     * Holds 0 until the setter runs, and one value is shared by all callers.
     */
    private static long internalIntrospectorStoreID;
    
    public static long getInternalIntrospectorStoreID() {
        return internalIntrospectorStoreID;
    }

    public static void setInternalIntrospectorStoreID(long internalIntrospectorStoreID) {
        MetadataEntryTypes.internalIntrospectorStoreID = internalIntrospectorStoreID;
    }

}
