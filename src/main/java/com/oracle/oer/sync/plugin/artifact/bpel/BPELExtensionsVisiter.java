/*
 * Parses a BPEL document in the constructor and visits its elements once. It collects XSL
 * transforms named in from expressions, portType->operation pairs from invoke elements, and the
 * partner link of the first entry point, which is a receive or a pick's onMessage. Relative
 * transform names are resolved against the BPEL file's base URI and mapped back to their written
 * form. The getters only read what that single visit collected.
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
import java.util.ArrayList;
import java.util.Hashtable;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Parent;

public class BPELExtensionsVisiter extends JDOMVisitor {

	private ArrayList xslList = new ArrayList();
	private URI bpelURI;
	private String bpelServicePartnerLinkName = null;
	private String bpelPickPartnerLinkName = null;
	private boolean processedFirstReceive = false;
	private ArrayList operationList = new ArrayList();
	private Hashtable relativePathTable = new Hashtable();
	private MetadataLogger logger = MetadataManager.getLogger(BPELExtensionsVisiter.class);

	public BPELExtensionsVisiter(URI bpelURI) throws Exception {
		this.bpelURI = bpelURI;
		InputStream stream = FileUtils.openStream(bpelURI.toURL());

		Document doc = JDOMUtil.createDocument(stream);

		Element root = doc.getRootElement();
		this.visit(root);
	}
	

	public String getRelativePath(String fullName) {
		return (String)relativePathTable.get(fullName);
	}
	
	
	public boolean visitElement(Element e) {

		if (e.getName().equals("from")) {
			Attribute aExp = e.getAttribute("expression");
			if (aExp != null) {
				String exp = aExp.getValue();
				int xslIndex = exp.indexOf(".xsl");
				if (xslIndex > -1) {
					// Takes the text from just after the last single quote before ".xsl" through
					// the extension, so
					// "ora:processXSLT('xsl/Map.xsl',bpws:getVariableData('in'))" gives
					// "xsl/Map.xsl". With no quote, lastIndexOf gives -1 and the substring starts
					// at 0. Only the first ".xsl" in an expression is considered.
					int quoteIndex = exp.lastIndexOf("\'", exp.indexOf(".xsl"));
					String transform = exp.substring(quoteIndex+1, xslIndex+4);
					String transformFullFileName = null;
					if (FileUtils.isURL(transform)) {
						transformFullFileName = transform; 
					} else {
						// If the base URI cannot be built, parentName stays empty and the stored
						// name becomes "/" plus the relative text.
						String parentName = "";
						try {
							parentName = FileUtils.getBaseURI(bpelURI).toString();
						} catch (URISyntaxException e1) {
							logger.warn(e1);
						}
						
						
						transformFullFileName = parentName + "/" + transform;
						
						// Only relative names are recorded here, so getRelativePath returns null
						// for a transform given as a full URL.
						relativePathTable.put(transformFullFileName, transform);				
					}

					xslList.add(transformFullFileName);
				}
			}
			
		}
		
		if (e.getName().equals("invoke")) {
			Attribute aOperation = e.getAttribute("operation");
			if (aOperation != null) {
				Attribute aPortType = e.getAttribute("portType");
				if (aPortType != null) {
					operationList.add(StringUtils.getShortCharName(aPortType.getValue(), ':') + "->"+  aOperation.getValue());
				}
			}
			
		}
		
		
		// The flag is set even when the receive has no partnerLink, so the first entry point
		// reached fixes the result and any later receive or onMessage is ignored.
		if (!processedFirstReceive && e.getName().equals("receive")) {
			Attribute aPartnerLink = e.getAttribute("partnerLink");
			if (aPartnerLink != null) {
				bpelServicePartnerLinkName = aPartnerLink.getValue();
			}
			processedFirstReceive = true;
		}
		
		
		if (!processedFirstReceive) {
			Parent parent = e.getParent();
			if (parent != null && parent instanceof Element) {
				Element parentElement = (Element) parent; 

				if (parentElement.getName() != null &&  parentElement.getName().equals("pick")
						&& e.getName().equals("onMessage")) {
					Attribute aPartnerLink = e.getAttribute("partnerLink");
					if (aPartnerLink != null) {
						bpelPickPartnerLinkName = aPartnerLink.getValue();
					}
					processedFirstReceive = true;
				}
			}
		} 

		return true;
	}
	


	public String getBpelPickPartnerLinkName() {
		return bpelPickPartnerLinkName;
	}


	public String getBpelServicePartnerLinkName() {
		return bpelServicePartnerLinkName;
	}

	public String[] getTransformationDependencies() {
	    return (String[])xslList.toArray(new String[0]);
	}

	public String[] getOperationDependencies() {
		return (String[])operationList.toArray(new String[0]);
	}
	

}
