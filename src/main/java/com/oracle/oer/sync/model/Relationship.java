package com.oracle.oer.sync.model;

/**
 * A typed link from the entity holding it to another entity. Source true means the holder is the
 * source of the relationship, false means the related entity is.
 */
public class Relationship {

    private final Entity relatedTo;
    private final String type;
    private final boolean source;

    public Relationship(Entity relatedTo, String type, boolean source) {
        this.relatedTo = relatedTo;
        this.type = type;
        this.source = source;
    }

    public Entity getRelatedTo() {
        return relatedTo;
    }

    /**
     * The relationship type name; null when the type is not configured.
     */
    public String getType() {
        return type;
    }

    public boolean isSource() {
        return source;
    }
}
