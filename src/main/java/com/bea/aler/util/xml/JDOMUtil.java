package com.bea.aler.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * JDOM parsing and output helpers. Parsing is namespace-aware and non-validating.
 */
public final class JDOMUtil {

    private JDOMUtil() {
    }

    /**
     * Parses the stream and closes it.
     */
    public static Document createDocument(InputStream in) throws JDOMException, IOException {
        try {
            return new SAXBuilder().build(in);
        } finally {
            in.close();
        }
    }

    /**
     * Parses XML text.
     */
    public static Document createDocument(String xml) throws JDOMException, IOException {
        return new SAXBuilder().build(new StringReader(xml));
    }

    /**
     * Returns the element as XML text without an XML declaration, or null for null.
     */
    public static String getXMLFragment(Element e) {
        return e == null ? null : new XMLOutputter().outputString(e);
    }

    public static String getXMLFragment(Document d) {
        return getXMLFragment(d.getRootElement());
    }

    public static Element addChildElement(Element parent, String name) {
        return addChildElement(parent, name, null);
    }

    /**
     * Appends a new element without namespace; a null value leaves it without text.
     */
    public static Element addChildElement(Element parent, String name, Object value) {
        Element child = new Element(name);
        if (value != null) {
            child.setText(value.toString());
        }
        parent.addContent(child);
        return child;
    }

    public static String getChildElementText(Element parent, String name) {
        return parent.getChildText(name);
    }
}
