/*
 * Holds what every harvested entity carries (identity strings, keywords, a WSDL summary, harvester
 * properties, categorizations, custom data, relationships and manifest entries) and the lookups
 * over them. Harvester properties and categorizations share one merge rule: addValue uses find to
 * look up an Attribute by exact name and appends the value to it, or adds a new Attribute, so each
 * name appears once when values go through it. Relationships and manifest entries are checked for
 * duplicates when added, and the single-result lookups are built on the list lookups. Writers read
 * the live containers, so anything added straight to them skips the null and duplicate checks.
 */
package com.oracle.oer.sync.model;

import com.oracle.bpelModel.WsdlSummaryDocument;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.oer.client.component.attributes.Attribute;
import com.oracle.oer.sync.oer.client.component.name.DefaultAssetNamer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * State and behaviour shared by all entities. Equality is identity, and every list or map getter
 * returns the live container.
 */
public abstract class EntityBase implements Entity {

    /**
     * Typed with the concrete class, whose makeValid throws nothing; static because TypeEntity
     * names itself from the super constructor.
     */
    protected static final DefaultAssetNamer namer = new DefaultAssetNamer();

    /**
     * getChildEntities compares this with Objects.equals, so case and spacing must match exactly.
     */
    protected String assetType;
    protected String id;
    protected String namespace;
    protected String description;
    protected String version;
    protected String name;
    /**
     * The array is stored and returned as given; the writer copies it to the asset only when it is
     * non-null.
     */
    protected String[] keywords;

    /**
     * The Attribute overloads append without looking for an existing name, so only the String
     * overloads keep one Attribute per name.
     */
    protected List<Attribute> harvesterProperties = new ArrayList<Attribute>();
    /**
     * A repeated key replaces the earlier value. Iteration order is unspecified, so the writer
     * builds its key and value arrays in one pass to keep them paired.
     */
    protected Map<String, String> customData = new HashMap<String, String>();
    protected List<ManifestEntry> manifestEntries = new ArrayList<ManifestEntry>();
    /**
     * Insertion order is kept. It is the order in which getRelatedEntities returns entities and in
     * which the writer creates links.
     */
    protected List<Relationship> relationships = new ArrayList<Relationship>();
    protected List<Attribute> categorizations = new ArrayList<Attribute>();
    /**
     * Set by the writer once it has handled this entity's relationships, so a later pass over the
     * same object skips them. Nothing in this class resets it.
     */
    protected boolean relationshipsProcessed;
    protected WsdlSummaryDocument.WsdlSummary wsdlSummary;

    /**
     * Null or empty gives "", anything else "{" + ns + "}".
     */
    protected String wrap(String ns) {
        // An empty namespace gives "" rather than "{}", so wrap(ns) + localName carries no empty
        // braces.
        if (ns == null || ns.length() == 0) {
            return "";
        }
        return "{" + ns + "}";
    }

    /**
     * Keeps only the letters and digits of the type name; null gives "".
     */
    protected String cleanupTypeName(String typeName) {
        if (typeName == null) {
            return "";
        }
        // For example, "xsd:complex-Type_1" becomes "xsdcomplexType1". Non-ASCII letters are
        // dropped as well, since the class lists only A-Z, a-z and 0-9.
        return typeName.replaceAll("[^A-Za-z0-9]", "");
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String pAssetType) {
        this.assetType = pAssetType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String pNamespace) {
        this.namespace = pNamespace;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        this.description = pDescription;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String pVersion) {
        this.version = pVersion;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] pKeywords) {
        this.keywords = pKeywords;
    }

    public WsdlSummaryDocument.WsdlSummary getWsdlSummary() {
        return wsdlSummary;
    }

    public void setWsdlSummary(WsdlSummaryDocument.WsdlSummary wsdlSummary) {
        this.wsdlSummary = wsdlSummary;
    }

    public boolean getRelationshipsProcessed() {
        return relationshipsProcessed;
    }

    public void setRelationshipsProcessed(boolean processed) {
        this.relationshipsProcessed = processed;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value, because HashMap
     * accepts null values.
     */
    public String getCustomDataValue(String key) {
        return customData.get(key);
    }

    public void addCustomData(String pKey, String pValue) {
        customData.put(pKey, pValue);
    }

    // Harvester properties

    public List<Attribute> getHarvesterProperties() {
        return harvesterProperties;
    }

    /**
     * Appends the Attribute as given, without merging it into one of the same name. The name can
     * then appear twice, and the lookups return the first.
     */
    public void addHarvesterPropery(Attribute pAttribute) {
        harvesterProperties.add(pAttribute);
    }

    /**
     * pTopLevelOnly is not read, so this behaves like addHarvesterPropery.
     */
    public void addHarvesterProperty(Attribute pProperty, boolean pTopLevelOnly) {
        harvesterProperties.add(pProperty);
    }

    /**
     * A null name or value adds nothing. A value for an existing name joins that Attribute's values.
     */
    public void addHarvesterProperty(String pFullName, String pValue) {
        // For example, adding ("ns", "a") and then ("ns", "b") leaves one Attribute named ns that
        // holds a and b.
        addValue(harvesterProperties, pFullName, pValue);
    }

    /**
     * The flags of this and the next two overloads are reserved and have no effect.
     */
    public void addHarvesterProperty(String pFullName, String pValue, boolean pTopLevelOnly) {
        addHarvesterProperty(pFullName, pValue);
    }

    public void addHarvesterProperty(String pFullName, String pValue, boolean pTopLevelOnly, boolean pTextOnly) {
        addHarvesterProperty(pFullName, pValue);
    }

    public void addHarvesterProperty(String pFullName, boolean pTopLevelOnly, String pValue) {
        addHarvesterProperty(pFullName, pValue);
    }

    public Attribute getHarvesterProperty(String pFullName) {
        return find(harvesterProperties, pFullName);
    }

    public String getHarvesterPropertyValue(String pFullName) {
        Attribute attribute = find(harvesterProperties, pFullName);
        // Uses the first Attribute with that name and returns null when the name is absent.
        return attribute == null ? null : attribute.getValue();
    }

    // Categorizations: the Attribute name is the categorization type

    public void addCategorization(String pFullName, String pValue) {
        addValue(categorizations, pFullName, pValue);
    }

    public List<Attribute> getCategorizations() {
        return categorizations;
    }

    public String getCategorizationValue(String pFullName) {
        Attribute attribute = find(categorizations, pFullName);
        return attribute == null ? null : attribute.getValue();
    }

    /**
     * A linear scan in which the first match wins. Objects.equals lets a null name match an
     * Attribute whose name is null.
     */
    private static Attribute find(List<Attribute> attributes, String name) {
        for (Attribute attribute : attributes) {
            if (Objects.equals(attribute.getName(), name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * The null checks come first, so a null value never creates an empty Attribute. New Attributes
     * are built with the flag true.
     */
    private static void addValue(List<Attribute> attributes, String name, String value) {
        if (name == null || value == null) {
            return;
        }
        Attribute attribute = find(attributes, name);
        if (attribute != null) {
            attribute.addValue(value);
        } else {
            attributes.add(new Attribute(name, value, true));
        }
    }

    // Relationships

    public List<Relationship> getRelationships() {
        return relationships;
    }

    /**
     * Stored on this entity only. pIsSource true means this entity is the source of pRelType.
     */
    public void addRelationship(Entity pRelatedDocument, String pRelType, boolean pIsSource) {
        addRelationship(new Relationship(pRelatedDocument, pRelType, pIsSource));
    }

    /**
     * A relationship without a related entity is ignored, and so is one equal to a stored one
     * (same related entity, type and direction).
     */
    public void addRelationship(Relationship pRelationship) {
        // The related entity is compared by reference, in line with identity equality. The type is
        // compared with Objects.equals, so two null types count as equal. Each add scans the whole
        // list.
        if (pRelationship == null || pRelationship.getRelatedTo() == null) {
            return;
        }
        for (Relationship rel : relationships) {
            if (rel.getRelatedTo() == pRelationship.getRelatedTo()
                    && Objects.equals(rel.getType(), pRelationship.getType())
                    && rel.isSource() == pRelationship.isSource()) {
                return;
            }
        }
        relationships.add(pRelationship);
    }

    /**
     * The entities related through the given relationship type, in the order added.
     */
    public List<Entity> getRelatedEntities(String pRelType) {
        List<Entity> result = new ArrayList<Entity>();
        for (Relationship rel : relationships) {
            // A null pRelType returns the entities whose relationship type is null.
            if (Objects.equals(rel.getType(), pRelType)) {
                result.add(rel.getRelatedTo());
            }
        }
        return result;
    }

    /**
     * The related entities of the given asset type, in either direction, in the order added.
     */
    public List<Entity> getChildEntities(String pAssetType) {
        List<Entity> result = new ArrayList<Entity>();
        for (Relationship rel : relationships) {
            // Assumes getRelatedTo is non-null, which addRelationship ensures for every
            // relationship it stores.
            if (Objects.equals(rel.getRelatedTo().getAssetType(), pAssetType)) {
                result.add(rel.getRelatedTo());
            }
        }
        return result;
    }

    public Entity getRelatedEntity(String pRelType) throws MetadataIntrospectionException {
        return single(getRelatedEntities(pRelType), "relationship type", pRelType);
    }

    public Entity getChildEntity(String pAssetType) throws MetadataIntrospectionException {
        return single(getChildEntities(pAssetType), "asset type", pAssetType);
    }

    private Entity single(List<Entity> entities, String kind, String value) throws MetadataIntrospectionException {
        // No match gives null rather than an exception. Two or more throw, and the message
        // includes this entity's toString, e.g. "More than one entity of asset type [X] is related
        // to ...".
        if (entities.size() > 1) {
            throw new MetadataIntrospectionException("More than one entity of " + kind + " [" + value
                    + "] is related to " + this);
        }
        return entities.isEmpty() ? null : entities.get(0);
    }

    public void removeRelatedEntity(Entity pRelatedEntity) {
        for (Iterator<Relationship> i = relationships.iterator(); i.hasNext();) {
            // Removal goes through the iterator, so every relationship to that object is removed,
            // whatever its type or direction, without a ConcurrentModificationException.
            if (i.next().getRelatedTo() == pRelatedEntity) {
                i.remove();
            }
        }
    }

    // Manifest

    public List<ManifestEntry> getManifestEntries() {
        return manifestEntries;
    }

    public void addManifestEntry(ManifestEntry pManifestEntry) {
        // Null is dropped. Unlike the four-argument overload, this one makes no duplicate check.
        if (pManifestEntry != null) {
            manifestEntries.add(pManifestEntry);
        }
    }

    /**
     * Callers pass (child artifact, parent path, child absolute URI, child location as written in
     * the parent). An entry with the same child SFID and path is not added twice.
     */
    public void addManifestEntry(ArtifactEntity pChild, String pParentPath, URI pChildURI, String pChildLocation)
            throws Exception {
        if (pChild == null) {
            return;
        }
        // The location written in the parent takes precedence, and a null or empty one falls back
        // to the child's own path. For example, a child at file:/a/b.xsd referenced as "b.xsd"
        // stores b.xsd.
        String childPath = (pChildLocation != null && pChildLocation.length() > 0) ? pChildLocation : pChild.getPath();
        for (ManifestEntry entry : manifestEntries) {
            if (Objects.equals(entry.getChildSFID(), pChild.getId()) && Objects.equals(entry.getChildPath(), childPath)) {
                return;
            }
        }
        // The absolute path is not part of the duplicate check, so a second call with the same
        // SFID and path but a different URI is dropped.
        String absolutePath = pChildURI != null ? pChildURI.toString() : pChild.getPath();
        manifestEntries.add(new ManifestEntry(pChild.getId(), childPath, pChild.getName(), absolutePath));
    }

    public String toString() {
        // Used in the messages of single. Null fields print as "null".
        return getClass().getSimpleName() + "[" + assetType + " " + name + " id=" + id + "]";
    }
}
