package com.oracle.oer.sync.oer.client.component.name;

import com.oracle.oer.sync.framework.MetadataIntrospectionException;

/**
 * Maps a source name within a namespace to an asset name. Either method may fail with
 * MetadataIntrospectionException.
 */
public interface AssetNamer {
    /**
     * makeValid - returns a valid AssetName
     */
    public String makeValid(String prefix, String localName) throws MetadataIntrospectionException ;    
    
    /**
     * makeUnique - returns a unique AssetName
     */
    public String makeUnique(String prefix, String localName) throws MetadataIntrospectionException ;    
}
