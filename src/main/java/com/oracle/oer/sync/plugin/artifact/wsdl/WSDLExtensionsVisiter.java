/*
 * Parses the bytes behind a URI into a JDOM document and walks its elements through visitElement.
 * Along the way it gathers Oracle JCA and B2B extension attributes keyed as "parent/child" names,
 * documentation text keyed by element kind and name, and, for description documents, a javax.wsdl
 * Definition built piece by piece. The Definition is assembled through shared fields (df, types,
 * schema, type, op, binding, service) that one element sets and later elements use. So a
 * description must be seen before interfaces, interface operations before the binding operations
 * that refer to them, and a service before its endpoints. All collection happens in the
 * constructor; the getters only expose the results.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.JDOMVisitor;
import com.flashline.util.StringUtils;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.plugin.artifact.xsd.XSDIntrospector;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.schema.SchemaImpl;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class WSDLExtensionsVisiter extends JDOMVisitor
{

	/**
	 * Both namespaces are matched with startsWith, so any namespace URI that begins with one of
	 * these also counts.
	 */
	private static final String NS_ORACLE_JCA = "http://xmlns.oracle.com/pcbpel/wsdl/jca";
	private static final String NS_ORACLE_B2B = "http://xmlns.oracle.com/pcbpel/wsdl/b2b/config/";

	/**
	 * Keyed "binding/operation"; each value holds the attributes of one JCA operation element, by
	 * local name, in document order.
	 */
	private Map<String, Map<String, String>> adapterOperationAttributes = new HashMap<String, Map<String, String>>();
	/**
	 * Keyed "service/port", filled from JCA address elements.
	 */
	private Map<String, Map<String, String>> adapterServiceAttributes = new HashMap<String, Map<String, String>>();
	/**
	 * Keyed "portType/operation", filled from B2B parameters elements.
	 */
	private Map<String, Map<String, String>> b2bOperationAttributes = new HashMap<String, Map<String, String>>();
	private Map<String, String> portsByBinding = new HashMap<String, String>();// Map<binding name, "service/port" key>
	
	String wsdlText = null;
	/**
	 * Documentation text keyed as "<element> <name> Documentation" or "<element> Documentation"; a
	 * later element with the same key replaces the earlier value.
	 */
	Hashtable docTable = new Hashtable();
	private Definition df = null;
	PortType type = null;
	Operation op = null;
	Input input = null;
	Output output = null;
	Binding binding = null;
	Service service = null;
	Port port = null;
	String tns = null;
	Types types = null;
	/**
	 * Target for schema imports and includes; replaced by a fresh extension each time a schema
	 * element is met after a description, so imports and includes go to the latest schema.
	 */
	Schema schema = new SchemaImpl();
	
	BindingOperation bop = null;
	
	/**
	 * Endpoint addresses by endpoint name; the ports put into the Definition carry no address.
	 */
	Map<String, String> addressTable = new HashMap<String, String>();
	/**
	 * Interface operations by name, so binding operations can find the operation they reference;
	 * same-named operations in different interfaces overwrite each other here.
	 */
	Map<String, Operation> opTable = new HashMap<String, Operation>();
	
	private Document doc;

	/**
	 * Reading the bytes happens outside the try, so a load failure propagates as thrown, while any
	 * parse or walk failure becomes a MetadataIntrospectionException naming the URI.
	 */
	public WSDLExtensionsVisiter(URI introspectURI) throws Exception
	{
		byte artifactContents[] = MetadataManager.getInstance().loadBytesFromURI(introspectURI);
		try
		{
			doc = JDOMUtil.createDocument(new ByteArrayInputStream(artifactContents));
			Element root = this.doc.getRootElement();
			visit(root);
		}
		catch (Exception ex)
		{
			throw new MetadataIntrospectionException(
					"Unable to parse wsdl.  May not be a WSDL file: [" + introspectURI + "]");
		}
	}

	public Map<String, Map<String, String>> getAdapterOperationAttributes()
	{
		return this.adapterOperationAttributes;
	}

	public Map<String, Map<String, String>> getAdapterServiceAttributes()
	{
		return this.adapterServiceAttributes;
	}

	public Map getB2BOperationAttributes()
	{
		return this.b2bOperationAttributes;
	}

	public Map<String, String> getPortsByBinding()
	{
		return this.portsByBinding;
	}

	public void setPortsByBinding(Map<String, String> portsByBinding)
	{
		this.portsByBinding = portsByBinding;
	}


	/**
	 * Returns the Hashtable under a generic type without checks; keys and values are the strings
	 * put by visitElement.
	 */
	public Map<String, String> getDocumentation()
	{
		return docTable;
	}

	public Definition getDefinition()
	{
		return df;
	}

	public Document getDocument()
	{
		return doc;
	}

	public void setDoc(Document doc)
	{
		this.doc = doc;
	}
	/**
	 * Each CDATA section overwrites wsdlText, leaving the text of the last one visited.
	 */
	@Override
	protected void visitCDATA(CDATA cdata)
	{
		this.wsdlText = cdata.getText();
	}

	/**
	 * Each check below runs on the element's local name independently of the others, so a JCA
	 * operation element also reaches the operation check further down, which ignores it because
	 * its parent is neither interface nor binding.
	 */
	public boolean visitElement(Element elem)
	{
		try
		{
		
		String elementName = elem.getName();
		Namespace elementNamespace = elem.getNamespace();
		String elementNamespaceURI = elementNamespace.getURI();
		if (elementName.equals("operation") && elementNamespaceURI.startsWith(NS_ORACLE_JCA))
		{

			// The JCA operation sits inside a binding operation inside a binding, so binding
			// "FileBinding" with operation "Write" gives the key "FileBinding/Write".
			Element opElement = (Element) elem.getParent();
			String opName = opElement.getAttributeValue("name");
			Element bindingElement = (Element) opElement.getParent();
			String bindingName = bindingElement.getAttributeValue("name");
			String key = bindingName + "/" + opName;
			this.adapterOperationAttributes.put(key, toMap(elem.getAttributes()));
		}
		if (elementName.equals("address") && elementNamespaceURI.startsWith(NS_ORACLE_JCA))
		{
			Element portElement = (Element) elem.getParent();
			String portName = portElement.getAttributeValue("name");
			Element serviceElement = (Element) portElement.getParent();
			String serviceName = serviceElement.getAttributeValue("name");
			String key = serviceName + "/" + portName;
			this.adapterServiceAttributes.put(key, toMap(elem.getAttributes()));
			String bindingName = portElement.getAttributeValue("binding");
			// Only the local part of the binding reference is kept: "tns:FileBinding" becomes
			// "FileBinding", and an unprefixed name stays as is. A missing binding attribute
			// throws here after the service attributes are stored, and the outer catch leaves
			// portsByBinding without that port.
			String [] bindingNameParts = bindingName.split(":");
			bindingName = bindingNameParts[bindingNameParts.length -1];
			portsByBinding.put(bindingName, key);
		}
		if (elementName.equals("parameters")
				&& elementNamespaceURI.startsWith(NS_ORACLE_B2B)
				)
		{
			Element opElement = (Element) elem.getParent();
			String opName = opElement.getAttributeValue("name");

			// The parameters element's grandparent is the port type, giving keys such as
			// "OrderPT/submit".
			Element portTypeElement = (Element) opElement.getParent();
			String portTypeName = portTypeElement.getAttributeValue("name");
			String key = portTypeName + "/" + opName;
			this.b2bOperationAttributes.put(key, toMap(elem.getAttributes()));
		}
		if (elementName.equals("documentation"))
		{
			Element parent = (Element)elem.getParent();
			String parentName = parent.getAttributeValue("name");
			String docName = null;
			String docValue = null;
			// With a named parent, documentation under operation "Get" is stored as "operation Get
			// Documentation"; otherwise only the parent's element name is used, e.g. "description
			// Documentation".
			if ((parentName != null) && !parentName.equals("")){
				docName = parent.getName() + " " + parentName + " Documentation";
				docValue = elem.getValue();
			}else {
				docName = parent.getName() + " " + "Documentation";
				docValue = elem.getValue();
			}
			docTable.put(docName, docValue);
		}
			
		if (elementName.equals("schema") ){
			// Before any description element df is null and the initial SchemaImpl stays in use; a
			// failure creating the extension leaves the previous schema in place.
			if (df != null){
				try{
					schema = (Schema)df.getExtensionRegistry().createExtension(javax.wsdl.Types.class, new QName(XSDIntrospector.NS_XSD, "schema"));
					types.addExtensibilityElement(schema);
				}catch (Exception e){
				}
			}
		} 
		if (elementName.equals("import")){
			if(df != null) {
				String location = elem.getAttributeValue("location");
				String namespace = elem.getAttributeValue("namespace");
				String schemaLocation = elem.getAttributeValue("schemaLocation");
				
				// schemaLocation wins over location, so an XSD import goes to the current schema
				// and only a location-only import becomes a WSDL import on the Definition; an
				// import with neither is dropped.
				if ((schemaLocation != null) && !(schemaLocation.equals(""))){
					SchemaImport impt = schema.createImport();
					impt.setNamespaceURI(namespace);
					impt.setSchemaLocationURI(schemaLocation);
					schema.addImport(impt);
				}
				else if((location != null) && !(location.equals(""))){
					Import impt = df.createImport();
					impt.setLocationURI(location);
					impt.setNamespaceURI(namespace);
					df.addImport(impt);
				}
			}
		}else if (elementName.equals("include")){
			// Unlike imports, includes are recorded even before any description element, on the
			// initial schema object.
			String location = elem.getAttributeValue("schemaLocation");
			if ((location != null) && !(location.equals(""))){
				SchemaReference ref = schema.createInclude();
				ref.setSchemaLocationURI(location);
				schema.addInclude(ref);
			}
		}
			
		if (elementName.equals("description"))
		{
			try{
				// Each description starts a new Definition with an empty Types section, and its
				// targetNamespace becomes the namespace for every QName built afterwards.
				df = WSDLFactory.newInstance().newDefinition();
				types = df.createTypes();
				df.setTypes(types);
			}catch (Exception e)
			{
			}
			this.tns = elem.getAttributeValue("targetNamespace");
			
		}
		if (elementName.equals("interface"))
		{
			try{
				String name = elem.getAttributeValue("name");
				// With no description seen yet, df is null, the call throws and the local catch
				// skips this interface.
				type = df.createPortType();
				type.setQName(new QName(tns, name));
				df.addPortType(type);
				type.setUndefined(false);
			}catch (Exception e)
			{
			}
		}
		if (elementName.equals("operation") && df != null)
		{
			Element parent = (Element)elem.getParent();
			// Only operations directly under an interface or a binding are handled; nested
			// extension operations fall through.
			if (parent.getName().equals("interface")){
				String name = elem.getAttributeValue("name");
				// The new operation becomes op, which later input and output elements attach to.
				op = df.createOperation();
				op.setName(name);
				type.addOperation(op);
				opTable.put(name, op);
			}else if (parent.getName().equals("binding")){
				String name = elem.getAttributeValue("ref");
				// The ref is reduced to its local name, e.g. "tns:getQuote" to "getQuote", and
				// matched against opTable; an unknown name sets a null operation.
				name = StringUtils.getShortCharName(name, ':');
				bop = df.createBindingOperation();
				bop.setName(name);
				try{
					bop.setOperation(opTable.get(name));
				}catch (Exception e){
				}
				// The binding operation is added to the most recent binding, so it must follow its
				// binding element.
				binding.addBindingOperation(bop);
			}
			
		}
		if (elementName.equals("input") && df != null)
		{
			// The element attribute names both the input and its single message part; the input
			// replaces any earlier one on the current operation.
			String el = elem.getAttributeValue("element");
			input = df.createInput();
			input.setName(el);
			Message mess = df.createMessage();
			Part part = df.createPart();
			part.setName(el);
			mess.addPart(part);
			input.setMessage(mess);
			op.setInput(input);
		}
		if (elementName.equals("output") && df != null)
		{
			// Same shape as input: the element attribute names the output and its one part, set on
			// the current operation.
			String el = elem.getAttributeValue("element");
			output = df.createOutput();
			output.setName(el);
			Message mess = df.createMessage();
			Part part = df.createPart();
			part.setName(el);
			mess.addPart(part);
			output.setMessage(mess);
			op.setOutput(output);
		}
		if (elementName.equals("binding") && df != null)
		{
			// The new binding replaces the shared binding field used by the binding operations
			// that follow.
			String name = elem.getAttributeValue("name");
			binding = df.createBinding();			
			binding.setQName( new QName(tns, name));
			// The binding is linked to the interface it names, looked up by local name in the
			// target namespace.
			binding.setPortType(df.getPortType(new QName(tns, StringUtils.getShortCharName(elem.getAttributeValue("interface", ""), ':'))));
			df.addBinding(binding);
		}
		if (elementName.equals("service") && df != null)
		{
			// The new service becomes the target for the endpoints that follow.
			String name = elem.getAttributeValue("name");
			service = df.createService();			
			service.setQName(new QName(tns, name));
			df.addService(service);
		}
		if (elementName.equals("endpoint") && df != null)
		{
			String name = elem.getAttributeValue("name");
			String address = elem.getAttributeValue("address");
			// The endpoint address is kept only in addressTable, keyed by endpoint name. The port
			// is bound to the binding it names, looked up by local name in the target namespace.
			addressTable.put(name, address);
			port = df.createPort();
			port.setName(name);
			port.setBinding(df.getBinding(new QName(tns, StringUtils.getShortCharName(elem.getAttributeValue("binding"), ':'))));
			// The port joins the most recently created service.
			service.addPort(port);
		}
		
		
		}catch (Exception e){
		
		}
		
		// Every path returns true, including when a handler threw and the outer catch discarded
		// the exception.
		return true;
		
	}
	
	/**
	 * LinkedHashMap keeps attributes in element order; keys are local names, so two attributes
	 * sharing a local name in different namespaces collapse to the later one.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> toMap(List<Attribute> attributes)
	{
		Map<String, String> results = new LinkedHashMap<String, String>();
		for (Attribute attribute : attributes)
		{
			results.put(attribute.getName(), attribute.getValue());
		}
		return results;
	}
	


	
	
}
