/*
 * Sets one given namespace on each element that the JDOMVisitor base class passes to visitElement,
 * answering true each time.
 */
package com.oracle.oer.sync.oer.client.component.attributes;

import com.bea.aler.util.xml.JDOMVisitor;

import org.jdom.Element;
import org.jdom.Namespace;

public class NamespaceSettingVisitor extends JDOMVisitor {

    private Namespace ns;

    public NamespaceSettingVisitor(Namespace ns) {
        this.ns = ns;
    }

    protected boolean visitElement(Element elm) {
        elm.setNamespace(ns);
        return true;
    }
 
}
