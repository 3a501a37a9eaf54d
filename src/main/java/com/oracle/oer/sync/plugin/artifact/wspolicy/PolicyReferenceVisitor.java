/*
 * Collects the external policy references in a WS-Policy document by walking its JDOM tree once,
 * inside the constructor, so getPolicyReferenceURIs is filled when construction returns. It reads
 * two sources: any wsp:PolicyURIs attribute, and the URI attribute of wsp:PolicyReference
 * elements. References starting with "#" point inside the same document and are dropped.
 * Duplicates are kept.
 */
package com.oracle.oer.sync.plugin.artifact.wspolicy;

import com.bea.aler.util.xml.JDOMVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Utility class for finding all external policy references in WSPolicy Assertions documents
 */
public class PolicyReferenceVisitor extends JDOMVisitor {

    private static final Namespace NS_WSP =
            Namespace.getNamespace(WSPolicyIntrospector.NS_WSPOLICY);


    private List<String> policyReferenceURIs = new ArrayList<String>();

    public PolicyReferenceVisitor(Document doc) throws Exception {

        Element root = doc.getRootElement();
        visit(root);
    }

    public List<String> getPolicyReferenceURIs() {
        return policyReferenceURIs;
    }

    public boolean visitElement(Element element) {

        String elementName = element.getName();
        Namespace elementNamespace = element.getNamespace();

        String policyURIString = element.getAttributeValue("PolicyURIs", NS_WSP);
        if (policyURIString != null) {
            // PolicyURIs holds URIs separated by whitespace. A leading space yields an empty first
            // token, so " a #b c" gives "", "a", "#b", "c", and only "a" and "c" are added.
            String[] policyURIs = policyURIString.split("\\s+");
            for (String policyURI : policyURIs) {
                if (policyURI.length() > 0 && !policyURI.startsWith("#")) addPolicyReference(policyURI);
            }
        }

        // JDOM compares namespaces by URI, so any prefix bound to the WS-Policy namespace matches.
        if (elementName.equals("PolicyReference") && elementNamespace.equals(NS_WSP)) {

            String policyURI = element.getAttributeValue("URI");

            if (policyURI != null && !policyURI.startsWith("#")) {
                addPolicyReference(policyURI);
            }
        }

        return true;
    }

    private void addPolicyReference(String policyURI) {
        policyReferenceURIs.add(policyURI);
    }
}
