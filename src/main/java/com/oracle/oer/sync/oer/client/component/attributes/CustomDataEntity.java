/*
 * Keeps named custom-data properties inside a metadata entry and converts them to and from a small
 * XML document. Each property holds a string or a list of strings, plus a viewable flag.
 * Properties live in a TreeMap ordered by HarvesterPropertiesComparator, so core properties from
 * OERWriter.CORE_PROPERTIES come first and the rest follow in case-insensitive order. Names that
 * differ only in case share one slot. getContent and addMyContent build a sync element from that
 * map, while setContent and extractMyContent parse one back into it and merge with what is already
 * there. The base class's content string is bypassed, and the properties map holds the data.
 */
package com.oracle.oer.sync.oer.client.component.attributes;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.XmlUtil;
import com.flashline.util.StringUtils;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.plugin.writer.oer.OERWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class CustomDataEntity extends MetadataEntryEntity {

    /**
     * Leading mark on the element names of non-viewable properties; processXMLContentDocument
     * strips one copy of it to restore viewable=false.
     */
    private final static String PREFIX_HIDDEN = "_";
    
    /**
     * Used both as the name set by the constructor and as the value getEntryName returns, so a
     * name copied in by fromMetadataEntry does not reach the XML.
     */
    private final static String DEFAULT_ENTRY_NAME = "syncStore";
    
    /**
     * Keyed by normalized property name. Through the comparator, a put whose name differs from an
     * existing key only in case replaces the value but keeps the key spelling stored first.
     */
    private final SortedMap<String, CustomDataProperty> properties;
    private MetadataLogger log;
    
    

    public CustomDataEntity() {
        super();
        // HARVESTER_PROPERTIES_COMPARATOR is declared further down, but as a static field it is
        // set when the class is initialized, before any constructor runs.
        properties = new TreeMap<String, CustomDataProperty>(HARVESTER_PROPERTIES_COMPARATOR);
        log = MetadataManager.getLogger(CustomDataEntity.class);
        setName(DEFAULT_ENTRY_NAME);
        // The type ID is read from MetadataEntryTypes now, while isXML compares against the value
        // current at call time. The store ID should therefore be set before entities are created,
        // or they will not be handled as XML.
        setEntryTypeID(MetadataEntryTypes.getInternalIntrospectorStoreID());
    }

    private final static Comparator HARVESTER_PROPERTIES_COMPARATOR = new HarvesterPropertiesComparator();

    /**
     * Adds a custom data property into this CustomDataEntity
     * 
     * @param name
     * @param values
     * @throws IllegalArgumentException
     */
    public void addProperty(String name, Collection<String> values, boolean viewable){
        // A null name or a null collection makes the call do nothing.
        if (name != null && values != null) {

            String propName = normalizePropertyName(name);

            // The lookup goes through the map's comparator, so an existing property spelled in
            // another case is found and extended.
            CustomDataProperty cdp = properties.get(propName);
            if (cdp == null) {
                // add property for the first time
                List<String> sortedValues = new ArrayList<String>(values);
                Collections.sort(sortedValues, HARVESTER_PROPERTIES_COMPARATOR);
                // A first-time property always holds a sorted List, even for one value;
                // getProperty unwraps one-element lists for callers.
                cdp = new CustomDataProperty(propName, sortedValues, viewable);
                properties.put(propName, cdp);

            } else {

                // property already exists - add multiple values
                Set<String> newValues = new LinkedHashSet<String>(values);
                // Merging keeps the new values first in the set and drops exact duplicates; e.g.
                // stored [a, b] plus new [c, a] gives {c, a, b}, which is sorted below to [a, b,
                // c].
                Object oldValue = cdp.getValue();
                // A String value appears when the property was read from XML with a single
                // element, since processXMLContentDocument stores those unwrapped.
                if (oldValue instanceof String) {
                    newValues.add((String)oldValue);
                } else if (oldValue instanceof List) {
                    newValues.addAll((List)oldValue);
                }
                // sort
                List<String> sortedValues = new ArrayList<String>(newValues);
                Collections.sort(sortedValues, HARVESTER_PROPERTIES_COMPARATOR);
                // re-create property with updated list of values
                cdp = new CustomDataProperty(propName, sortedValues, viewable);
                // The replacement carries this call's viewable flag, so the latest caller decides
                // visibility for the whole property.
                properties.put(propName, cdp);
            }
        }
    }
    
    /**
     * Adds a custom data property into this CustomDataEntity
     * 
     * @param name
     * @param value
     * @throws IllegalArgumentException
     */
    public void addProperty(String name, String value, boolean viewable){
        // A null value becomes a one-element collection holding null, which the comparator sorts
        // as an empty string.
        addProperty(name, Collections.singleton(value), viewable);
    }

    /**
     * Returns a map of custom-data property names and values
     */
    public Map<String, Object> getProperties() {
        // The map is new and unordered, but each value is the same String or List object held by
        // the property.
        Map<String, Object> result = new HashMap<String, Object>();
        // copy map to prevent accidental modification of the internal map 
        for (final Iterator i = properties.values().iterator(); i.hasNext();) {
            CustomDataProperty cdp = (CustomDataProperty) i.next();
            result.put(cdp.getName(),cdp.getValue());
        }
        return result;
    }
    
    /**
     * Returns specified custom data property value
     * @param name property name
     * @return property value, or null if the property does not exist (or was set to null)
     */
    public Object getProperty(String name) {
        // Goes through matchPropertyName, so any case of a stored name is accepted.
        String propName = matchPropertyName(name);
        CustomDataProperty cdp = properties.get(propName);
        if (cdp == null) return cdp;
        Object value = cdp.getValue();
        if (value instanceof List) {
            List listValue = (List) value;
            // Example: a stored [x] comes back as "x", while [x, y] comes back as the List itself.
            if (listValue.size() == 1) {
                return listValue.get(0);
            }
        }
        return value;
    }
    
    public void removeProperty(String name) {
        String propName = matchPropertyName(name);
        if (propName != null) {
            properties.remove(propName);
        }
    }
    
    /**
     * Returns true if this inspector store has any custom data properties.
     */
    public boolean hasProperties() {
        return properties.size() > 0;
    }
    
    /**
     * Returns true if the given property is defined
     */
    public boolean hasProperty(String name) {
        // Uses the same case-insensitive scan as getProperty.
        return (matchPropertyName(name) != null);
    }

    
    /**
     * Initializes this CustomData from an existing MetadataEntry entity
     * @param entry existing metadata entry
     */
    public void fromMetadataEntry(MetadataEntryEntity entry) {
        // Only the fields listed here are copied. setContent is this class's override, so the
        // entry's content string is parsed into properties and merged with any already present.
        if (entry==null) return;
        setEntryID(entry.getEntryID());
        setName(entry.getName());
        setAssetID(entry.getAssetID());
        setEntryTypeID(entry.getEntryTypeID());
        setSFID(entry.getSFID());
        setContent(entry.getContent());
        // addTag skips empty and already present tags, so repeated copies do not duplicate them.
        String[] tags = entry.getTags();
        for (int i=0; i<tags.length; i++) {
            addTag(tags[i]);
        }
    }

    public String getContent() {
        try {
            // Content is rebuilt from the properties on every call; a JDOMException is logged and
            // yields null instead of propagating.
            return JDOMUtil.getXMLFragment(createXMLContentDocument());
        } catch (JDOMException e) {
            log.warn(e);
            return null;
        }
    }
        
    public void setContent(String content){
        try {
            // Empty content keeps the current properties; parsed properties are put over
            // same-named ones without clearing the rest.
            if (!StringUtils.isEmpty(content)) {
                processXMLContentDocument(JDOMUtil.createDocument(content));
            }
        } catch (IOException e) {
            // Parse failures are only logged, so the caller sees no exception and the properties
            // stay as they were.
            log.warn("Unable to set content: invalid XML", e);
        } catch (JDOMException e) {
            log.warn("Unable to set content: invalid XML", e);
        }
        
    }
    
    protected void addMyContent(Element data) throws MetadataIntrospectionException{
        // Falls back to the base class when the type is not XML or no content is produced. The
        // base reads this class's getContent too, so any text it writes also comes from the
        // properties.
        if (!isXML(getEntryTypeID()) || StringUtils.isEmpty(getContent())) {
            // save as text
            super.addMyContent(data);
        } else {
            // save as XML
            try {
                // The root is detached from the freshly built document so it can be added under
                // data, because a JDOM element can have only one parent.
                Element root = createXMLContentDocument().detachRootElement();
                data.addContent(root);
            } catch (JDOMException e) {
                throw new MetadataIntrospectionException(e);
            }
        }
    }
    
    protected void extractMyContent(Element data) throws MetadataIntrospectionException{
        // Mirrors addMyContent: the entry type ID, already set by processXMLDocument, decides
        // whether data holds text or an element.
        if (!isXML(getEntryTypeID())){
            // saved as text
            super.extractMyContent(data);
        } else {
            // saved as XML
            Iterator iter = data.getContent().iterator();
            while (iter.hasNext()) {
                Content xmlContent = (Content) iter.next();
                if (xmlContent instanceof Element) {
                    // Detaching is needed because a JDOM Document cannot take an element that
                    // still has a parent. This changes data's content list, so the loop breaks
                    // straight after instead of advancing the iterator.
                    Document doc = new Document((Element)xmlContent.detach());
                    try {
                        processXMLContentDocument(doc);
                    } catch (JDOMException e) {
                        throw new MetadataIntrospectionException(e);
                    }
                    break;
                }
            }
        }
    }
    
    protected String normalizePropertyName(String name) {
        // Keys added through addProperty pass through here, but names read by
        // processXMLContentDocument do not.
        return StringUtils.normalize(name);
    }

    protected String matchPropertyName(String name) {
        String normPropName = normalizePropertyName(name);
        // Linear scan that returns the stored spelling of the key, or null when no key equals the
        // normalized name ignoring case.
        for (final Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String propName = (String) i.next();
            if (propName.equalsIgnoreCase(normPropName)) {
                return propName;
            }
        }
        return null;
    }
    
    protected String getEntryName() {
        // Overrides the base name, so the XML name element always reads syncStore whatever setName
        // was given.
        return DEFAULT_ENTRY_NAME;
    }

    protected Map getPropertiesMap() {
        // Returns the live internal map, not a copy; both XML methods use it, so a subclass
        // overriding it redirects reading and writing together.
        return properties;
    }
    
    protected Document createXMLContentDocument() throws JDOMException {
        // Properties are written in the map's order, core properties first.
        Document doc = new Document(new Element("sync"));
        Element sync = doc.getRootElement();
        for (final Iterator iter = getPropertiesMap().entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String pName = (String) entry.getKey();
            CustomDataProperty cdp = (CustomDataProperty) entry.getValue();
            Object pValue = cdp.getValue();
            // Element names come from XmlUtil.toXMLElementName, while processXMLContentDocument
            // turns every underscore back into a space, so the names read back depend on that
            // conversion.
            String pXmlTagName = XmlUtil.toXMLElementName(pName);
            if (!cdp.isViewable()) {
                // Example: a hidden property whose converted name is Model_Name is written as
                // _Model_Name.
                pXmlTagName = PREFIX_HIDDEN + pXmlTagName;
            }
            // A List becomes one sibling element per value in list order, which reading merges
            // back into one property; values of other types, including null, produce no element.
            if (pValue instanceof List) {
                List strings = (List) pValue;
                // create multiple elements, each with the name equal to the property name
                for (final Iterator j = strings.iterator(); j.hasNext();) {
                    JDOMUtil.addChildElement(sync, pXmlTagName, j.next());
                }
            } else if (pValue instanceof String) {
                JDOMUtil.addChildElement(sync, pXmlTagName, pValue);    
            }
        }
        return doc;
    }
    
    protected void processXMLContentDocument(Document doc) throws JDOMException {
        // A missing document or root leaves the properties untouched.
        if (doc==null || !doc.hasRootElement()) return;
        Element sync = doc.getRootElement();
        if (sync == null) return;
        // Collects the texts of sibling elements that share a name, so repeated elements form one
        // multi-valued property; the HashMap loses document order, which the sorted properties map
        // does not need.
        Map<String,List<String>> valuesByElement = new HashMap<String,List<String>>();
        for (final Iterator i = sync.getChildren().iterator(); i.hasNext();) {
            Element pElem = (Element) i.next();
            String pXmlTagName = pElem.getName();
            List<String> values = valuesByElement.get(pXmlTagName);
            if (values == null) {
                values = new ArrayList<String>();
                valuesByElement.put(pXmlTagName, values);
            }
            values.add(pElem.getText());
        }
        // TODO: preserve original order of properties
        for (final Iterator<Map.Entry<String,List<String>>> i = valuesByElement.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String,List<String>> entry = i.next();
            String pXmlTagName = entry.getKey();
            List<String> pValues = entry.getValue();
            boolean viewable = true;
            // Only one leading prefix is removed; e.g. _Model_Name gives a non-viewable property
            // named Model Name.
            if (pXmlTagName.startsWith(PREFIX_HIDDEN)) {
                viewable = false;
                pXmlTagName = pXmlTagName.substring(PREFIX_HIDDEN.length());
            }
            // Every remaining underscore becomes a space, including any the property name itself
            // contained.
            String pName = pXmlTagName.replace('_', ' ');
            // One element yields a String value and several a List kept in document order,
            // unsorted, whereas addProperty always stores a sorted List.
            if (pValues != null && pValues.size() == 1) {
                String pValue = pValues.get(0);
                CustomDataProperty cdp = new CustomDataProperty(pName, pValue, viewable);
                // Names here are not normalized, and an existing property whose name matches in
                // any case is replaced rather than merged.
                getPropertiesMap().put(pName, cdp);
            } else {
                CustomDataProperty cdp = new CustomDataProperty(pName,pValues,viewable);
                getPropertiesMap().put(pName, cdp);
            }
        }
    }
    


    /**
     * Members of OERWriter.CORE_PROPERTIES sort before all other names; otherwise the upper-cased
     * texts are compared, with null treated as an empty string. Example: "b" and "A" compare as
     * "B" and "A", so "A" comes first; names differing only in case compare as equal.
     */
    private static class HarvesterPropertiesComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            if (null==s1) s1="";
            if (null==s2) s2="";
            boolean s1Core = isCoreProperty(s1);
            boolean s2Core = isCoreProperty(s2);
            if (s1Core && !s2Core) return -1;
            if (!s1Core && s2Core) return 1;
            return s1.toUpperCase().compareTo(s2.toUpperCase());
        }
        private boolean isCoreProperty(String propName) {
            return OERWriter.CORE_PROPERTIES.contains(propName);
        }
    }

    // an individual property - a name with a string or a list of strings as value
    public static class CustomDataProperty { 
        private final String name;
        private final Object value;
        private boolean viewable;
        /**
         * Fixed by the constructor: true exactly when the value is a List, which toString relies
         * on for its cast.
         */
        private boolean many;

        /**
         * Creates a new CustomDataProperty with the specified values
         * @param pName property name
         * @param pValue a string or List of strings
         */
        public CustomDataProperty(String pName, Object pValue) {
            this(pName, pValue, true);
        }

        public CustomDataProperty(String pName, Object pValue, boolean viewable) {
            // A name that StringUtils.isEmpty rejects throws IllegalArgumentException, which
            // reaches callers of addProperty and processXMLContentDocument.
            if (StringUtils.isEmpty(pName)) throw new IllegalArgumentException("Unable to create CustomDataProperty with null name");
            this.name = pName;
            this.value = pValue;
            this.viewable = viewable;
            this.many = false;
            if (pValue instanceof List) this.many = true;
        }

        public String getName() {
            return this.name;
        }

        public Object getValue() {
            return this.value;
        }

        public boolean isViewable() {
            return this.viewable;
        }

        public boolean isMany() {
            return this.many;
        }
        
        public void setViewable(boolean viewable) {
            this.viewable = viewable;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            // Example: a list [a, b] prints as ['a', 'b'] and a single value x prints as 'x'; list
            // elements are cast to String.
            if (this.isMany()) {
                sb.append("[");
                List values = (List) this.getValue();
                for (Iterator iter = values.iterator(); iter.hasNext();) {
                    String val = (String)iter.next();
                    sb.append("'");
                    sb.append(val);
                    sb.append("'");
                    if (iter.hasNext()) {
                        sb.append(", ");
                    }
                }
                sb.append("]");
            } else {
                sb.append("'");
                sb.append(this.getValue());
                sb.append("'");
            }
            return sb.toString();
        }

    }

    /**
     * Property-name constants spelled with spaces; getProperty and hasProperty match such names
     * without regard to case.
     */
    interface SyncProperty {
        public static final String ENTITY_NAMESPACE = "Namespace";
        
        public static final String ENTITY_MODEL_NAME = "Model Name";
        public static final String ENTITY_MODEL_UUID = "Model UUID";
        public static final String ENTITY_PRODUCT_INFO = "Model Producing Product";
        public static final String ENTITY_SOURCE_INFO = "Model Source";
        
        public static final String ENTITY_FULL_NAME = "Entity Full Name";
        public static final String ENTITY_SHORT_NAME = "Entity Short Name";
        public static final String ENTITY_MODEL_PATH = "Entity Model Path";
        public static final String ENTITY_TYPE = "Entity Type";
        public static final String ENTITY_SUPER_TYPE = "Entity Super Type";
        public static final String ENTITY_DESCRIPTION = "Entity Description";
        
        public static final String ENTITY_XML_FRAGMENT = "Entity XML Fragment";
        
        public static final String ARTIFACT_PRIMARY_URI = "Primary Artifact URI";
        public static final String ARTIFACT_IS_ROOT = "Root Artifact Asset";
        public static final String ARTIFACT_KIND = "Artifact Asset Kind";
        public static final String ARTIFACT_ID = "Artifact Graph ID";
        public static final String ARTIFACT_SCM_URI = "Artifact SCM URI";
        
        
    }
    
    interface PROP_KIND{
        public static final int STRING = 1; 
        public static final int DOM_XML = 2;
        public static final int JDOM_XML = 3;
        
    }

}
