/*
 * Reads partnerLinkType extension elements into WSDLPartnerLink or WSDLPartnerLink0403 objects,
 * picked by whichever type the extension registry creates for the element's QName; writing back is
 * a no-op. unmarshall takes the partner link name and up to two roles, each role's first child
 * giving the port type, and returns the filled object.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import com.ibm.wsdl.util.xml.DOMUtils;

import org.w3c.dom.Element;

public class WSDLPartnerLinkSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Writes nothing to the PrintWriter for these extensions.
	 */
	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension, PrintWriter pw, Definition def, ExtensionRegistry extReg)
			throws WSDLException
	{}

	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def,
			ExtensionRegistry extReg) throws WSDLException
	{
		WSDLPartnerLink wsdlPL = null;
		WSDLPartnerLink0403 wsdlPL0403 = null;

		//extReg.createExtension(parentType, elementType) will get the type of the element. 
		// if it's WSDLPartnerLink0403, cast accordingly, else if it's WSDLPartnerLink, cast accordingly..
		// else throw a WSDLException.
		if (extReg.createExtension(parentType, elementType) instanceof WSDLPartnerLink0403)
		{
			wsdlPL0403 = (WSDLPartnerLink0403) extReg.createExtension(parentType, elementType);
		}
		else if (extReg.createExtension(parentType, elementType) instanceof WSDLPartnerLink)
		{
			wsdlPL = (WSDLPartnerLink) extReg.createExtension(parentType, elementType);
		}
		else
		{
			// Any other type the registry creates for this QName ends here with an exception.
			throw new WSDLException("Invalid extension: " + elementType, "Invalid extension: " + elementType, null);
		}

		String partnerLinkName = DOMUtils.getAttribute(el, "name");
		if(wsdlPL != null)
			wsdlPL.setPartnerLinkName(partnerLinkName);
		if(wsdlPL0403 != null)
			wsdlPL0403.setPartnerLinkName(partnerLinkName);
		
		// Only the first child element is read as a role, and its first child as the port type
		// element.
		Element role = DOMUtils.getFirstChildElement(el);
		if (role != null)
		{
			String roleName = DOMUtils.getAttribute(role, "name");
			Element pt = DOMUtils.getFirstChildElement(role);
			if (pt != null)
			{
				String qualifiedName = DOMUtils.getAttribute(pt, "name");
				QName portTypeName = null;
				// A prefixed name such as "tns:OrderPT" resolves the prefix through the
				// Definition's namespace declarations, giving a QName with that URI and "OrderPT";
				// an unprefixed name gets no namespace, and a name with two or more colons leaves
				// portTypeName null.
				String[] result = qualifiedName.split(":");
				if (result.length == 1)
				{
					portTypeName = new QName(result[0]);
				}
				else if (result.length == 2)
				{
					String nameSpace = def.getNamespace(result[0]);
					portTypeName = new QName(nameSpace, result[1]);
				}

				if(wsdlPL != null)
					wsdlPL.addRolePortTypeInfo(roleName, portTypeName);
				if(wsdlPL0403 != null)
					wsdlPL0403.addRolePortTypeInfo(roleName, portTypeName);
			}
		}
		
		// The second role is the element right after the first; any further roles are not read.
		Element secRole = DOMUtils.getNextSiblingElement(role);
		if (secRole != null)
		{
			String roleName = DOMUtils.getAttribute(secRole, "name");
			Element pt = DOMUtils.getFirstChildElement(secRole);
			if (pt != null)
			{
				String qualifiedName = DOMUtils.getAttribute(pt, "name");
				QName portTypeName = null;
				String[] result = qualifiedName.split(":");
				if (result.length == 1)
				{
					portTypeName = new QName(result[0]);
				}
				else if (result.length == 2)
				{
					String nameSpace = def.getNamespace(result[0]);
					portTypeName = new QName(nameSpace, result[1]);
				}

				if(wsdlPL != null)
					wsdlPL.addRolePortTypeInfo(roleName,portTypeName);
				if(wsdlPL0403 != null)
					wsdlPL0403.addRolePortTypeInfo(roleName, portTypeName);
			}
		}
		// Exactly one of the two objects is non-null here, since the unmatched case threw above.
		ExtensibilityElement extElement = null;
				
		if(wsdlPL != null)
			extElement = wsdlPL;
		else
			extElement = wsdlPL0403;
		
		return extElement;
	}

}
