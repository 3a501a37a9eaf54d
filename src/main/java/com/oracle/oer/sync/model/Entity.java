/*
 * Defines the contract for a harvested metadata entity. An entity carries identity fields (id,
 * name, namespace, version, asset type), a description and keywords. It also holds string custom
 * data, and harvester properties and categorizations addressed by full name. It records manifest
 * entries that point at child artifacts and relationships to other entities. Related entities can
 * be looked up by association identifier, and child entities by asset type. AbstractEntity and
 * ArtifactEntity implement it through EntityBase.
 */
package com.oracle.oer.sync.model;

import com.oracle.bpelModel.WsdlSummaryDocument;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.oer.client.component.attributes.Attribute;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A harvested metadata entity.
 */
public interface Entity {

    String getAssetType();

    void setAssetType(String pAssetType);

    Map<String, String> getCustomData();

    String getCustomDataValue(String key);

    void addCustomData(String pKey, String pValue);

    String getDescription();

    String[] getKeywords();

    String getId();

    void setId(String id);

    void addManifestEntry(ManifestEntry pManifestEntry);

    List<ManifestEntry> getManifestEntries();

    String getName();

    String getNamespace();

    List<Attribute> getHarvesterProperties();

    void addHarvesterPropery(Attribute pAttribute);

    void addHarvesterProperty(Attribute pProperty, boolean pTopLevelOnly);

    /**
     * These overloads differ only in which flags they take. The one with the flag before the value
     * is a separate signature, so the argument order chooses the overload.
     */
    void addHarvesterProperty(String pFullName, String pValue, boolean pTopLevelOnly);

    void addHarvesterProperty(String pFullName, String pValue, boolean pTopLevelOnly, boolean pTextOnly);

    void addHarvesterProperty(String pFullName, String pValue);

    void addHarvesterProperty(String pFullName, boolean pTopLevelOnly, String pValue);

    String getHarvesterPropertyValue(String pFullName);

    Attribute getHarvesterProperty(String pFullName);

    void addCategorization(String pFullName, String pValue);

    List<Attribute> getCategorizations();

    String getCategorizationValue(String pFullName);

    List<Relationship> getRelationships();

    void addRelationship(Relationship pRelationship);

    String getVersion();

    WsdlSummaryDocument.WsdlSummary getWsdlSummary();

    void setWsdlSummary(WsdlSummaryDocument.WsdlSummary wsdlSummary);

    /**
     * AbstractEntity's copy constructor carries this flag over to the copy.
     */
    boolean getRelationshipsProcessed();

    void setRelationshipsProcessed(boolean processed);

    // Setters

    void setDescription(String pDescription);

    void setKeywords(String[] pKeywords);

    void setName(String pName);

    void setNamespace(String pNamespace);

    void setVersion(String pVersion);

    void addRelationship(Entity pRelatedDocument, String pAssociationIdentifier, boolean pIsSource);

    /**
     * This is declared to throw Exception, so callers must handle any failure that an
     * implementation raises.
     */
    void addManifestEntry(ArtifactEntity pChild, String pParentPath, URI pChildURI, String pChildLocation) throws Exception;

    List<Entity> getRelatedEntities(String pAssociationIdentifier);

    /**
     * The single-result lookups declare MetadataIntrospectionException, while their list forms
     * declare no checked exception.
     */
    Entity getRelatedEntity(String pAssociationIdentifier) throws MetadataIntrospectionException;

    List<Entity> getChildEntities(String pAssetType);

    Entity getChildEntity(String pAssetType) throws MetadataIntrospectionException;

    void removeRelatedEntity(Entity pRelatedEntity);

}
