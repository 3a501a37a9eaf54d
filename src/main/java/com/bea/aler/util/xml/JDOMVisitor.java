package com.bea.aler.util.xml;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Walks an element tree depth-first in document order, parents before their children.
 */
public abstract class JDOMVisitor {

    /**
     * Visits the element and, unless visitElement returns false, its child elements and CDATA
     * sections in order. Other content is ignored.
     */
    public void visit(Element e) {
        if (!visitElement(e)) {
            return;
        }
        for (Object content : e.getContent().toArray()) {
            if (content instanceof Element) {
                visit((Element) content);
            } else if (content instanceof CDATA) {
                visitCDATA((CDATA) content);
            }
        }
    }

    /**
     * Returns false to skip the element's content.
     */
    protected boolean visitElement(Element e) {
        return true;
    }

    protected void visitCDATA(CDATA c) {
    }
}
