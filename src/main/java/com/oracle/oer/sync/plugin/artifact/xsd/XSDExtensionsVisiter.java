/*
 * Parses raw XML bytes into a JDOM tree and walks it once in the constructor. During the walk it
 * keeps the text of the last CDATA section seen in xsdText and maps each documentation element's
 * text to a key built from its parent. XSDIntrospector reads xsdText directly to recover a schema
 * embedded as CDATA.
 */
package com.oracle.oer.sync.plugin.artifact.xsd;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.JDOMVisitor;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

public class XSDExtensionsVisiter extends JDOMVisitor{
    String xsdText = null;
    Map<String, String> docTable = new HashMap<String, String>();

    public XSDExtensionsVisiter(byte[] bytes)throws Exception{

         Document doc =
             JDOMUtil.createDocument(new ByteArrayInputStream(bytes));
         Element root = doc.getRootElement();

        visit(root);
    }

    protected void visitCDATA(CDATA data) {
        // Each CDATA section overwrites the previous one, so only the last survives.
        xsdText = data.getText();
    }

    public Map<String, String> getDocumentation() {
        return docTable;
    }

    public boolean visitElement(Element element) {

        if (element.getName().equals("documentation")) {

            Element parent = (Element)element.getParent();
            String parentName = parent.getAttributeValue("name");
            String docName = null;
            String docValue = null;

            if (parentName != null && !parentName.equals("")) {

                // Example: documentation under element name="Order" gives the key "element Order
                // Documentation", and without a name the key is "element Documentation". A later
                // entry with the same key replaces the earlier one.
                docName = parent.getName() + " " + parentName + " Documentation";
                // getValue concatenates the text of all descendants.
                docValue = element.getValue();
            }
            else {

                docName = parent.getName() + " " + "Documentation";
                docValue = element.getValue();
            }

            docTable.put(docName, docValue);
        }

        return true;
    }

}
