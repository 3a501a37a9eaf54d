/*
 * Represents one advanced-metadata entry (IDs, name, SFID, UUID, tags and a content string) and
 * converts it to and from a metadataentry XML document. toXML calls createXMLDocument, which
 * writes the scalar fields and lets the addMyContent hook fill the data element. fromXML calls
 * processXMLDocument, which reads the fields back and hands data to extractMyContent. How content
 * is stored depends on the entry type ID: XML types embed parsed elements, with type 100 wrapped
 * in custom-data, and the import-information type stores plain text. Subclasses change the format
 * by overriding getContent, getEntryName and the content hooks, as CustomDataEntity does.
 */
package com.oracle.oer.sync.oer.client.component.attributes;

import com.bea.aler.util.xml.JDOMUtil;
import com.flashline.util.ObjectUtil;
import com.flashline.util.StringUtils;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class MetadataEntryEntity {
    
    /**
     * Written as entityTypeDefID for every entry, and also the entry type ID that marks a WSDL
     * summary; equals MetadataEntryTypes.INTERNAL_WSDL_SUMMARY_ID.
     */
    private final static long DEFAULT_ENTRY_TYPEDEF_ID = 100;
    
    // XML element names
    private final static String CUSTOM_DATA_ELM = "custom-data";
    private final static String METADATA_ENTRY_ELM = "metadataentry";
    private final static String ENTITY_ID_ELM = "entityID";
    private final static String ENTITY_TYPE_DEF_ID_ELM = "entityTypeDefID";
    private final static String ENTRY_TYPE_ID_ELM = "entryTypeID";
    private final static String ID_ELM = "id";
    private final static String SFID_ELM = "sfid";
    private final static String NAME_ELM = "name";
    private final static String DATA_ELM = "data";

    // XML attribute names
    private final static String ESCAPING_ATTRIB = "escaping";
    
    protected final static String ENCODING_CHARSET_NAME = "UTF-8";
    
    private long entryID;
    private UUID uuid;
    private String name;
    private long assetID;
    private long entryTypeID;
    private String sfid;
    /**
     * Raw list of distinct, non-empty tag strings; addTag keeps that rule.
     */
    private List tags;
    private String content;
    
    /**
     * Package-private, so only code and subclasses in this package can create instances.
     */
    MetadataEntryEntity() {
        this.tags = new ArrayList();
    }
    
    public long getEntryID() {
        return this.entryID;
    }
    
    public String getName() {
        return this.name;
    }
    
    public long getAssetID() {
        return this.assetID;
    }
    
    public long getEntryTypeID() {
        return this.entryTypeID;
    }
    
    public UUID getUUID() {
        return this.uuid;
    }
    
    public String getSFID() {
        return this.sfid;
    }
    
    public String[] getTags() {
        // Returns a new array on each call, so changing it does not touch the stored tags.
        return toArray(this.tags);
    }
    
    public void addTag(String tag) {
        if (!StringUtils.isEmpty(tag) && !this.tags.contains(tag)) this.tags.add(tag);
    }
    
    public String getContent() {
        return this.content;
    }
    
    public void setContent(String content){
        this.content = content;
    }
    
    public Document toXML() throws MetadataIntrospectionException {
        try {
            return createXMLDocument();
        } catch (JDOMException e) {
            throw new MetadataIntrospectionException(e);
        }
    }
    
    public void fromXML(Document doc) throws MetadataIntrospectionException {
        try {
            processXMLDocument(doc);
        } catch (JDOMException e) {
            throw new MetadataIntrospectionException(e);
        }
        
    }
    
    /**
     * Null, or a string that is not a valid UUID, clears the stored UUID instead of throwing.
     */
    public void setUUID(String uuidString) {
        // Compares as strings, so passing the current UUID's text skips parsing.
        String thisUuidString = (this.uuid!=null) ? this.uuid.toString() : null;
        if (!ObjectUtil.equalsWithNull(uuidString, thisUuidString)) {
            try {
                this.uuid = (uuidString != null) ? UUID.fromString(uuidString) : null;
            } catch (IllegalArgumentException e) {
                this.uuid = null;
            }
        }
    }
    
    public void setUUID(UUID uuid) {
        if (!ObjectUtil.equalsWithNull(uuid, this.uuid)) {
            this.uuid = uuid;
        }
    }

    public void setEntryID(long entryID) {
        this.entryID = entryID;
    }
    
    public void setName(String name) {
        if (!ObjectUtil.equalsWithNull(name, this.name)) {
            this.name = name;
        }
    }
    
    public void setAssetID(long assetID) {
        this.assetID = assetID;
    }
    
    public void setEntryTypeID(long entryTypeID) {
        this.entryTypeID = entryTypeID;
    }

    public void setSFID(String sfid) {
        if (!ObjectUtil.equalsWithNull(sfid, this.sfid)) {
            this.sfid = sfid;
        }
    }

    protected String getEntryName() {
        return this.getName();
    }
    
    protected void addMyContent(Element data) throws MetadataIntrospectionException{
        // Empty content leaves data without children or text.
        if (StringUtils.isEmpty(this.getContent())) return;
        if (isXML(this.getEntryTypeID())) {
            // XML templates should be stored directly as elements within the dataXml.
            try {
                // Type 100 content is parsed and placed inside a custom-data wrapper; other XML
                // types add the parsed root directly.
                if (isWsdlSummary(this.getEntryTypeID())) {
                    // wrap WSDL XML in 'custom-data' element
                    Element wrappedXml = wrapWsdlSummary(data);
                    data.addContent(wrappedXml);
                } else {
                    // template is not wrapped - just add it
                    Element root = JDOMUtil.createDocument(this.getContent()).detachRootElement();
                    data.addContent(root);
                }
            } catch (JDOMException e) {
                throw new MetadataIntrospectionException("Unable to parse XML content: " + this.getContent(),e);
            } catch (IOException e) {
                throw new MetadataIntrospectionException("Unable to read XML content: " + this.getContent(),e);
            }
        } else if (isBinary()) {
            // isBinary is false in this class, so this branch runs only for a subclass that
            // overrides it.
            data.setText(this.getContent());
        } else if (isText(this.getEntryTypeID())) {
            // A type that matches no branch leaves data empty.
            data.setText(this.getContent());
        }
    }
    
    protected void extractMyContent(Element data) throws MetadataIntrospectionException{
        // The branch choice must match addMyContent for the same type ID, which processXMLDocument
        // sets before calling here.
        if (isXML(this.getEntryTypeID())) {
            // XML templates should be stored directly as elements within the dataXml.
            Iterator iter = data.getContent().iterator();
            while (iter.hasNext()) {
                Content xmlContent = (Content) iter.next();
                if (xmlContent instanceof Element) {
                    Element elm = (Element)xmlContent;
                    // For type 100 the first element inside custom-data is taken;
                    // unwrapWsdlSummary returns null when the element is not custom-data or holds
                    // no child element.
                    if (isWsdlSummary(this.getEntryTypeID())) {
                        // un-wrap WSDL summary XML (get 'custom-data' element)
                        elm = unwrapWsdlSummary(elm);
                    }
                    // The element is serialized in place rather than detached, and only the first
                    // element child is used.
                    setContent(JDOMUtil.getXMLFragment(elm));
                    break;
                }
            }
        } else if (isBinary()) {
            this.setContent(data.getText());
        } else if (isText(this.getEntryTypeID())) {
            this.setContent(data.getText());
        }

    }

    protected boolean isXML(long lEntryTypeID) {
        // Until setInternalIntrospectorStoreID is called the store ID is 0, so an entry whose type
        // ID is still 0 also counts as XML.
        return (lEntryTypeID == DEFAULT_ENTRY_TYPEDEF_ID)
                || (lEntryTypeID == MetadataEntryTypes.getInternalIntrospectorStoreID());
    }
    
    protected boolean isWsdlSummary(long lEntryTypeID) {
        return (lEntryTypeID == DEFAULT_ENTRY_TYPEDEF_ID);
    }
    
    protected boolean isEncodedText(long lEntryTypeID) {
        // Matches type 111 from MetadataEntryTypes.
        return (lEntryTypeID == MetadataEntryTypes.INTERNAL_ARTIFACT_STORE_ID);
    }
    
    protected boolean isBinary() {
        return false;
    }
    
    protected boolean isText(long lEntryTypeID) {
        // true for import information
        return (lEntryTypeID == MetadataEntryTypes.IMPORT_INFORMATION_ID);
    }
    
    protected Document createXMLDocument() throws JDOMException, MetadataIntrospectionException {
        Document doc = new Document(new Element(METADATA_ENTRY_ELM));
        Element root = doc.getRootElement();
        // entityID carries the asset ID and id carries the entry ID; processXMLDocument reads them
        // back the same way.
        JDOMUtil.addChildElement(root, ENTITY_ID_ELM, Long.toString(this.getAssetID()));
        JDOMUtil.addChildElement(root, ENTITY_TYPE_DEF_ID_ELM, Long.toString(DEFAULT_ENTRY_TYPEDEF_ID));
        JDOMUtil.addChildElement(root, ENTRY_TYPE_ID_ELM, Long.toString(this.getEntryTypeID()));
        JDOMUtil.addChildElement(root, ID_ELM, Long.toString(this.getEntryID()));
        // Goes through getEntryName, so a subclass can write a fixed name.
        JDOMUtil.addChildElement(root, NAME_ELM, this.getEntryName());
        JDOMUtil.addChildElement(root, SFID_ELM, this.getSFID());
        // TODO: add tags
        Element data = JDOMUtil.addChildElement(root, DATA_ELM);
        // The escaping attribute is set even when no content follows.
        data.setAttribute(new Attribute(ESCAPING_ATTRIB, "none"));
        // getContent may be overridden, so this null check sees the subclass's content.
        if (this.getContent()!=null) addMyContent(data);
        return doc;
    }
    
    protected void processXMLDocument(Document doc) throws JDOMException, MetadataIntrospectionException {
        if (doc == null) return;
        Element root = doc.getRootElement();
        String value;
        // entity id
        value = JDOMUtil.getChildElementText(root, ENTITY_ID_ELM);
        // Each numeric field is set only when its element has text; non-numeric text throws
        // NumberFormatException, which fromXML does not convert.
        if (!StringUtils.isEmpty(value)) this.setAssetID(Long.valueOf(value));
        // entry type id
        value = JDOMUtil.getChildElementText(root, ENTRY_TYPE_ID_ELM);
        // The entry type ID is read before data, since extractMyContent picks its format by it.
        if (!StringUtils.isEmpty(value)) this.setEntryTypeID(Long.valueOf(value));
        // entry id
        value = JDOMUtil.getChildElementText(root, ID_ELM);
        if (!StringUtils.isEmpty(value)) this.setEntryID(Long.valueOf(value));
        // sfid
        value = JDOMUtil.getChildElementText(root, SFID_ELM);
        if (!StringUtils.isEmpty(value)) this.setSFID(value);
        // entry name
        this.setName(JDOMUtil.getChildElementText(root, NAME_ELM));
        // TODO: process tags
        // data
        Element data = root.getChild(DATA_ELM);
        // entityTypeDefID is not read back, and a missing data element leaves the content as it
        // was.
        if (data!=null) extractMyContent(data);
    }
    
    private String[] toArray(Collection strings) {
        // A null collection gives an empty array.
        return (strings!=null) ? (String[])(strings.toArray(new String[strings.size()]))
                : new String[0];
    }
    
    private Element wrapWsdlSummary(Element data) throws IOException, JDOMException {
        Element customData = new Element(CUSTOM_DATA_ELM);
        // The content string is parsed again and its root is moved under the wrapper.
        customData.addContent(JDOMUtil.createDocument(this.getContent()).detachRootElement());
        return customData;
    }
    
    private Element unwrapWsdlSummary(Element data) {
        Element customData = null;
        // Only an element named custom-data is unwrapped; any other name gives null.
        if (CUSTOM_DATA_ELM.equals(data.getName())) {
            Iterator iter = data.getContent().iterator();
            while (iter.hasNext()) {
                Content xmlContent = (Content) iter.next();
                if (xmlContent instanceof Element) {
                    customData = (Element) xmlContent;
                    break;
                }
            }
        }
        return customData;
    }

}
