package com.oracle.oer.sync.model;

import com.flashline.util.StringUtils;
import com.oracle.bpelModel.WsdlSummaryDocument;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.oer.client.component.attributes.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Each instance gets a random id. The name and internal name are derived from the namespaces, type
 * name and short name, and the setters below rebuild them.
 */
public class AbstractEntity extends EntityBase implements Entity {
    protected String internalName;
    protected String shortName;

    private String typeForNaming;
    private String discriminator;
    private MetadataManager metadataManager;
    private String abstractNamespace;

    public AbstractEntity(String assetType, String namespace, String shortName, String description, String version,
                          String discriminator) throws Exception {
        this(assetType, namespace, shortName, description, version, discriminator, null);
    }

    public AbstractEntity(String assetType, String namespace, String shortName, String description, String version,
                          String discriminator, String typeForNaming) throws Exception {
        // The type name used for naming is typeForNaming when given, otherwise the assetType.

        metadataManager = MetadataManager.getInstance();

        if (assetType == null) {
            System.out.println("break");
        }

        this.assetType = assetType;
        // A fresh UUID is used, so two entities built from the same arguments still get different
        // ids.
        this.id = UUID.randomUUID().toString();

        this.namespace = namespace;
        this.shortName = shortName;
        this.description = description;
        this.version = version;

        this.typeForNaming = typeForNaming;
        if (this.typeForNaming == null) {
            this.typeForNaming = assetType;
        }

        this.discriminator = discriminator;

        // Order matters here: the abstract namespace needs metadataManager and namespace, and both
        // generated names need typeForNaming and discriminator set first.
        this.abstractNamespace = generateAbstractNamespace();
        this.name = generateName();
        this.internalName = generateInternalName();
    }

    /**
     * Name and internal name are copied, not regenerated. Harvester properties are copied one
     * Attribute at a time, and wsdlSummary is copied through copy().
     */
    public AbstractEntity(AbstractEntity that) {
        this.assetType = that.assetType;

        // We always generate a new ID for the copy
        this.id = UUID.randomUUID().toString();

        this.namespace = that.namespace;
        this.abstractNamespace = that.abstractNamespace;
        this.shortName = that.shortName;
        this.description = that.description;
        this.version = that.version;
        this.name = that.name;
        this.internalName = that.internalName;
        this.typeForNaming = that.typeForNaming;
        this.discriminator = that.discriminator;

        harvesterProperties = new ArrayList<Attribute>();
        for (Attribute attribute : that.harvesterProperties) {
            harvesterProperties.add(new Attribute(attribute));
        }

        // These are new containers, but the elements (manifest entries, relationships,
        // categorizations) are shared with the original.
        customData = new HashMap<String, String>(that.customData);
        manifestEntries = new ArrayList<ManifestEntry>(that.manifestEntries);
        relationships = new ArrayList<Relationship>(that.relationships);
        categorizations = new ArrayList<Attribute>(that.categorizations);
        relationshipsProcessed = that.relationshipsProcessed;

        if (that.wsdlSummary != null) {
            this.wsdlSummary = (WsdlSummaryDocument.WsdlSummary) that.wsdlSummary.copy();
        }

        this.metadataManager = that.metadataManager;
    }

    /**
     * Generate a name for this entity from the abstract namespace, the type name and the short name.
     *
     * @return a name for this entity.
     */
    protected String generateName() {
        // This uses a freshly computed abstract namespace rather than the abstractNamespace field.
        String abstractNS = generateAbstractNamespace();
        return namer.makeValid(this.wrap(abstractNS), this.cleanupTypeName(typeForNaming) + "/" + shortName);
    }

    public String generateInternalName() {
        // Wrapped abstract namespace; stays empty when it equals the namespace.
        String lWrappedANS = "";

        // The discriminator is used to differentiate assets that would otherwise have the same internal name.

        if (discriminator == null) {
            // A null discriminator becomes empty, which adds no suffix below.
            discriminator = "";
        }

        // If the abstract namespace is not set yet, it is generated here.

        if (abstractNamespace == null) {
            abstractNamespace = generateAbstractNamespace();
        }

        // The wrapped abstract namespace is a prefix only when it differs from the namespace. When
        // they are equal the result starts with "/", as in "/" + wrap(ns) + "/" + type + "/" +
        // shortName.
        if ((abstractNamespace != null) && !abstractNamespace.equals(namespace)) {
            lWrappedANS = this.wrap(abstractNamespace);
        }

        String result =
                lWrappedANS +
                        "/" +
                        this.wrap(namespace) + "/" +
                        cleanupTypeName(typeForNaming) + "/" +
                        shortName;

        if (!StringUtils.isEmpty(discriminator)) {
            result += "/" + discriminator.trim();
        }

        return result;
    }

    private String generateAbstractNamespace() {
        String abstractNS = metadataManager.getConfigManager().getNamespace();

        // A null or empty configured namespace falls back to the entity's own namespace.
        if ((abstractNS == null) || (abstractNS.equals(""))) {
            abstractNS = namespace;
        }

        return abstractNS;
    }

    public String getAbstractNamespace() {
        return abstractNamespace;
    }

    /**
     * Both generated names are rebuilt, so any value given to setInternalName or setName is
     * replaced.
     */
    public void setAbstractNamespace(String pAbstractNamespace) {
        this.abstractNamespace = pAbstractNamespace;

        name = generateName();
        internalName = generateInternalName();
    }

    /**
     * The short name is a component of the name defined for the entity.
     *
     * @return the short name associated with the name of this entity.
     */
    public String getShortName() {
        return shortName;
    }


    public String getInternalName() {
        return internalName;
    }

    /**
     * This value is overwritten by later calls to setDiscriminator, setNamespace or
     * setAbstractNamespace.
     */
    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    /**
     * The discriminator is a component of the internal name of an entity.
     *
     * @param discriminator The value of the discriminator to assign.
     */
    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
        internalName = generateInternalName();
    }

    /**
     * The stored abstract namespace is kept; only name and internal name are rebuilt against the
     * new namespace.
     */
    @Override
    public void setNamespace(String namespace) {
        super.setNamespace(namespace);
        name = generateName();
        internalName = generateInternalName();
    }
}
