package com.oracle.oer.sync.model;

/**
 * This entity is like an abstract entity except it doesn't need a namespace - it can be anywhere.
 */
public class TypeEntity extends AbstractEntity {

    /**
     * The superclass constructor calls the overrides below, so they must not depend on state of
     * this class.
     */
    public TypeEntity(String assetType, String shortName, String description, String version) throws Exception {
        // No namespace is used for type entities
        super(assetType, null, shortName, description, version, null);
    }

    @Override
    protected String generateName() {
        return namer.makeValid(null, shortName);
    }

    /**
     * This ignores the discriminator and typeForNaming and uses assetType, giving "/" + cleaned
     * type + "/" + shortName.
     */
    public String generateInternalName() {
        // Generate an internal name for a type entity that lacks a namespace.
        return "/" + cleanupTypeName(assetType) + "/" + shortName;
    }
}
