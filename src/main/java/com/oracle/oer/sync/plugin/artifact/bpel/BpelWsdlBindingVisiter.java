/*
 * Reads a BPEL deployment descriptor and, when visitRoot is called, maps each partnerLinkBinding's
 * name to the location of its WSDL. That location is taken from a child property named
 * wsdlLocation, and relative locations are resolved against the descriptor's base URI. The
 * constructor only parses, so getPartnerLinkWsdlMap stays empty until visitRoot has run.
 */
package com.oracle.oer.sync.plugin.artifact.bpel;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.JDOMVisitor;
import com.flashline.util.FileUtils;
import com.flashline.util.StringUtils;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class BpelWsdlBindingVisiter extends JDOMVisitor {
    
    private Map<String, String> partnerLinkWsdlMap = new HashMap<String, String>();
    private URI bpelXmlURI = null;
    private Hashtable relativePathTable = new Hashtable();
	private MetadataLogger logger = MetadataManager.getLogger(BpelWsdlBindingVisiter.class);
    private Element root = null;

    public BpelWsdlBindingVisiter(URI bpelXmlURI) throws Exception {
    	// The URI is normalized before it is stored, so base URIs for relative WSDL names come
    	// from the normalized form.
    	bpelXmlURI = FileUtils.normalize(bpelXmlURI);
    	this.bpelXmlURI = bpelXmlURI;
    	InputStream stream = FileUtils.openStream(bpelXmlURI.toURL());

    	Document doc = JDOMUtil.createDocument(stream);

    	root = doc.getRootElement();
    }
    
    public String getRelativePath(String fullName) {
    	return (String)relativePathTable.get(fullName);
    }
    
 
    public void visitRoot() {
    	this.visit(root);
    }
    
    

    public boolean visitElement(Element e) {

        // A binding with no name attribute never gets an entry, since key stays null.
        if (e.getName().equals("partnerLinkBinding")) {
            String key = null;
            String wsdlName = null;
            Attribute nameAttr = e.getAttribute("name");
            if (nameAttr != null) {
                key = nameAttr.getValue();
            }
            
            List children = e.getChildren();
            
            for (int i = 0; i < children.size(); i++) {
            	Element child = (Element) children.get(i);
            	if (child != null && child.getName().equals("property")) {
            		Attribute propNameAttr = child.getAttribute("name");
            		String propNameAttrVal = null;
            		if (propNameAttr != null) {
            			propNameAttrVal = propNameAttr.getValue();
            		}
            		
            		if (propNameAttrVal != null && propNameAttrVal.equals("wsdlLocation")) {
            			wsdlName = child.getValue();
            		}
            		
            		// This is checked after each property child, so the entry is written when
            		// wsdlLocation is found and written again, unchanged, for any later property
            		// child. A later wsdlLocation or a repeated binding name replaces the earlier
            		// value.
            		if (key != null && wsdlName != null) {
            			// Strips newlines and tabs and trims, so element text such as "\n\t
            			// Order.wsdl \n" becomes "Order.wsdl" before it is tested as a URL.
            			wsdlName = wsdlName.replaceAll("\\n","");
            			wsdlName = wsdlName.replaceAll("\\t",""); 
            			wsdlName = StringUtils.lrtrim(wsdlName);
            			String wsdlFullFileName = null;
            			if (FileUtils.isURL(wsdlName)) {
            				wsdlFullFileName = wsdlName; 
            			} else {
            				String parentName = "";
            				try {
            					parentName = FileUtils.getBaseURI(bpelXmlURI).toString();
            				} catch (URISyntaxException e1) {
            					logger.warn(e1);
            				}
        					
                            wsdlFullFileName = parentName + "/" + wsdlName;
            			}
            			partnerLinkWsdlMap.put(key, wsdlFullFileName);
            			
            		}
            	}
            }

        }

        return true;
    }
    
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getPartnerLinkWsdlMap() {
		return partnerLinkWsdlMap;
	}

}
