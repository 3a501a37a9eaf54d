package com.flashline.util;

import com.bea.aler.util.xml.JDOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;

/**
 * JDOM helpers.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    public static Document createDocument(InputStream in) throws JDOMException, IOException {
        return JDOMUtil.createDocument(in);
    }

    /**
     * Returns the first element in document order, the root included, whose local name is name,
     * or null.
     */
    public static Element createElementTree(Document doc, String name) {
        Iterator<?> elements = doc.getDescendants(new ElementFilter(name));
        return elements.hasNext() ? (Element) elements.next() : null;
    }
}
