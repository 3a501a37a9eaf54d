/*
 * Holds one parsed partnerLinkType extension from the 2003/05 partner-link namespace: its name, an
 * optional required flag and a map from role names to port type QNames, filled by
 * WSDLPartnerLinkSerializer.unmarshall.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

public class WSDLPartnerLink implements ExtensibilityElement, Serializable
{
	private static final long serialVersionUID = 1L;

	/////////////////////////////////////
	// Constants
	/////////////////////////////////////

	private static String	ns_uri	= "http://schemas.xmlsoap.org/ws/2003/05/partner-link/";
	private static String	name	= "partnerLinkType";

	/////////////////////////////////////
	// Fields
	/////////////////////////////////////

	public static final QName PartnerLinkType = new QName(ns_uri, name);

	/**
	 * Stays null unless setRequired is called.
	 */
	private Boolean required = null;
	private String partnerLinkName;
	/**
	 * One entry per role name; adding the same role again replaces its port type.
	 */
	private Map<String, QName> rolePortTypeMap = new HashMap<String, QName>();

	/**
	 * Starts as the 2003/05 partnerLinkType QName and can be changed through setElementType.
	 */
	QName elementType = WSDLPartnerLink.PartnerLinkType;

	public QName getElementType()
	{
		return elementType;
	}

	public Boolean getRequired()
	{
		return required;
	}

	public void setElementType(QName elementType)
	{
		this.elementType=elementType;
	}

	public void setRequired(Boolean required)
	{
		this.required = required;
	}

	public String getPartnerLinkName()
	{
		return partnerLinkName;
	}

	public void setPartnerLinkName(String partnerLinkName)
	{
		this.partnerLinkName = partnerLinkName;
	}
	
	public Map<String,QName> getRolePortTypeMap()
	{
		return rolePortTypeMap;
	}
	
	public void addRolePortTypeInfo(String roleName, QName portTypeName)
	{
		rolePortTypeMap.put(roleName, portTypeName);
	}
	

}
