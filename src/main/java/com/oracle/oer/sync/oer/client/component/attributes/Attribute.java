package com.oracle.oer.sync.oer.client.component.attributes;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Attribute instances can contain either a single String value or a set of 
 * String values.  If a single value is desired use setValue(String). If
 * the Attribute contains a set of values use setValues(Collection)
 *
 */
public class Attribute {
    private String name;
    private Set<String> values;
    private boolean visible;
    private Class type;

    // For attributes with multiple values
    public Attribute(String name, Collection<String> values, boolean visible) {
        this.name = name;
        // LinkedHashSet keeps insertion order and drops duplicates, so getValue returns the first
        // value added.
        this.values = new LinkedHashSet<String>(values);
        this.visible = visible;
        // Every constructor except the copy sets the type to String.
        this.type = String.class;
    }

    // For attributes with a single value
    public Attribute(String name, String value, boolean visible) {
        // A null value is stored as an element, so getValue can return null even when the set is
        // not empty.
        this.values = new LinkedHashSet<String>();
        this.values.add(value);
        this.name = name;
        this.visible = visible;
        this.type = String.class;
    }

    public Attribute(Attribute that) {
        this.name = that.name;
        // The copy gets its own set, so later changes do not affect the source.
        this.values = new LinkedHashSet<String>(that.values);
        this.visible = that.visible;
        this.type = that.type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class getType() {
        return type;
    }

    public Set<String> getValues() {
        // This returns the live set; changes made through it change this attribute.
        return values;
    }

    public String getValue() {
        if (values == null || values.size() == 0) {
            return null;
        }
        return values.iterator().next();
    }

    public void setValues(Collection<String> values) {
        this.values = new LinkedHashSet<String> (values);
    }

    public void setValue(String value) {
        this.values = new LinkedHashSet<String>();
        this.values.add(value);
    }

    public void addValue(String value) {
        // Adding a value already present has no effect.
        values.add(value);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
