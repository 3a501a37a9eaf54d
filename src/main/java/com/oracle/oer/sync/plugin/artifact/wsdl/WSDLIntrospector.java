/*
 * Reads a WSDL document with a WSDL4J reader and turns it into an artifact entity, linked to
 * interface, service and endpoint entities, adapter entries and imported artifacts. The reader's
 * registry handles partner link types, XML Schema, and SOAP and HTTP addresses. introspect
 * normalizes the URI and hands it to readWSDL. readWSDL fingerprints the file and reuses a cached
 * artifact from MetadataManager when one exists. Otherwise it processes partner links, policies,
 * port types, bindings, imports and services in that order, caching the artifact before following
 * imports. Bindings are cached per artifact id and interfaces hang off artifact relationships, so
 * findBinding and findInterface can resolve references that point into imported WSDLs.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import com.flashline.util.FileUtils;
import com.flashline.util.Pair;
import com.flashline.util.StringUtils;
import com.flashline.util.XmlUtil;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.bpelModel.TPartnerLinkType;
import com.oracle.bpelModel.TRole;
import com.oracle.bpelModel.WsdlSummaryDocument;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataIntrospector;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.model.Relationship;
import com.oracle.oer.sync.plugin.artifact.jca.AdapterHelper;
import com.oracle.oer.sync.plugin.artifact.wspolicy.PolicyReferenceVisitor;
import com.oracle.oer.sync.plugin.artifact.wspolicy.WSPolicyIntrospector;
import com.oracle.oer.sync.plugin.artifact.xsd.XSDIntrospector;
import com.oracle.oer.sync.plugin.writer.oer.OERWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.http.HTTPAddressImpl;
import com.ibm.wsdl.extensions.http.HTTPAddressSerializer;
import com.ibm.wsdl.extensions.schema.SchemaDeserializer;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.schema.SchemaSerializer;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressSerializer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.w3c.dom.Node;

/**
 * Plugin service to process WSDL's.
 */
public class WSDLIntrospector extends MetadataIntrospectorBase
{    
    /**
     * Created in init together with the reader below; readWSDL depends on both, so init must have
     * run first, which the constructor ensures.
     */
    private WSDLFactory wf;
    private WSDLReader  reader;
    
    /**
     * Builds the WSDL summary documents attached to interface entities in processPortTypes and to
     * service entities in processServices.
     */
    private WSDLSummarizer summarizer = new WSDLSummarizer();
    
    /**
     * Public namespace from which the static findInterface derives the WSDL artifact type, since
     * that static method cannot call the instance getArtifactType.
     */
    public static final String NS_WSDL = "http://schemas.xmlsoap.org/wsdl/";
    
    /**
     * These namespaces are compared in getPortAddress with the namespace of an unregistered port
     * extension element to choose the transport name and the attribute that holds the address.
     */
    private static final String NS_WSDL_JMS = "http://schemas.xmlsoap.org/wsdl/jms/";
    private static final String NS_OAS_JMS  = "http://www.oracle.com/technology/oracleas/wsdl/jms";
    private static final String NS_WSDL_JCA = "http://schemas.xmlsoap.org/wsdl/jca/";
    private static final String NS_PCBPEL_JCA = "http://xmlns.oracle.com/pcbpel/wsdl/jca/";
    private static final String NS_WSDL_SOAP12 = "http://schemas.xmlsoap.org/wsdl/soap12/";
    private static final String NS_WSDL_JAVA = "http://schemas.xmlsoap.org/wsdl/java/";
    private static final String NS_WSDL_EJB = "http://schemas.xmlsoap.org/wsdl/ejb/";

    // Hash to store the WSDLs being imported
    // the uri is the value  and it is indexed by the sfid
    private final Hashtable importsTable = new Hashtable();

    /**
     * Builds the JCA adapter entities in processAdapters and processB2BAdapters, and the SOAP
     * application when a service has no JCA match.
     */
    private AdapterHelper adapterHelper;

    private MetadataLogger logger  = MetadataManager.getLogger( WSDLIntrospector.class );
    
    /**
     * Passed to the wireExisting calls that link new service, interface and endpoint entities to
     * existing composite references.
     */
    private OERWriter oerWriter;
    
    /**
     * The writer and adapter helper are built from the same config first, then init configures the
     * reader; any exception from init propagates out of the constructor.
     */
    public WSDLIntrospector(MetadataIntrospectionConfig config) 
        throws Exception
    {
        super(config);
        oerWriter = new OERWriter(config);
        adapterHelper = new AdapterHelper( config );
        init();
    }
    
    /**
     * Gets the Entity based on the wsdl file.
     * @throws Exception 
     */
    @Override
    public Entity introspect( URI wsdlURI )
        throws Exception
    {
        try {
            // Normalizing first means the fingerprint, the importsTable key and the base-class
            // introspectURI all use the same form of the URI.
            wsdlURI       = FileUtils.normalize(wsdlURI);
            introspectURI = wsdlURI;
            return readWSDL( wsdlURI );
        } catch (Exception ex ) {
            // Any failure, including a missing fingerprint, goes to handleException; if that call
            // returns normally, the caller gets null instead of an entity.
            handleException( ex );
            return null;
        }
        
    }
    
    /**
     * Builds the reader with a registry mapping extension elements to concrete classes. Partner
     * link types are mapped on definitions, schemas on types, and SOAP and HTTP addresses on
     * ports. Other port address elements are not registered, so getPortAddress tells them apart as
     * unknown elements by namespace.
     */
    private void init()
        throws Exception
    {
        wf     = new UddiWSDLFactoryImpl();
        reader = wf.newWSDLReader();
        
        ExtensionRegistry er = new ExtensionRegistry();
        // Both partner link versions are registered on Definition, so getExtensibilityElements
        // returns the WSDLPartnerLink and WSDLPartnerLink0403 objects that processPartnerLinkTypes
        // tests for.
        er.mapExtensionTypes(Definition.class, 
                WSDLPartnerLink.PartnerLinkType,
                WSDLPartnerLink.class );
        // The same serializer class serves as serializer and deserializer for both partner link
        // versions.
        er.registerSerializer(
                Definition.class,
                WSDLPartnerLink.PartnerLinkType,new WSDLPartnerLinkSerializer());
        er.registerDeserializer(
                Definition.class,
                WSDLPartnerLink.PartnerLinkType,
                new WSDLPartnerLinkSerializer());
        
        // The second partner link version is registered in the same way, so either element form in
        // a document reaches processPartnerLinkTypes.
        er.mapExtensionTypes(Definition.class, 
                WSDLPartnerLink0403.PartnerLinkType,
                WSDLPartnerLink0403.class );
        er.registerSerializer(
                Definition.class,
                WSDLPartnerLink0403.PartnerLinkType,new WSDLPartnerLinkSerializer());
        er.registerDeserializer(
                Definition.class,
                WSDLPartnerLink0403.PartnerLinkType,
                new WSDLPartnerLinkSerializer());

        // Mapping schema elements under types to SchemaImpl lets processImports read them as
        // Schema objects and walk their imports and includes.
        QName xsdQName = new QName(XSDIntrospector.NS_XSD, "schema");
        er.mapExtensionTypes(Types.class, xsdQName, SchemaImpl.class);
        er.registerSerializer(Types.class, xsdQName, new SchemaSerializer());
        er.registerDeserializer(Types.class, xsdQName, new SchemaDeserializer());

        // A registered SOAP address arrives at getPortAddress as a SOAPAddress, whose location URI
        // also gives the transport through getProtocol.
        QName lSoapQName = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address");
        er.mapExtensionTypes(Port.class, lSoapQName, SOAPAddressImpl.class);
        er.registerSerializer(Port.class, lSoapQName, new SOAPAddressSerializer());
        er.registerDeserializer(Port.class, lSoapQName, new SOAPAddressSerializer());

        // HTTP addresses are registered the same way and always produce the transport name "http".
        QName lHttpQName = new QName("http://schemas.xmlsoap.org/wsdl/http/", "address");
        er.mapExtensionTypes(Port.class, lHttpQName, HTTPAddressImpl.class);
        er.registerSerializer(Port.class, lHttpQName, new HTTPAddressSerializer());
        er.registerDeserializer(Port.class, lHttpQName, new HTTPAddressSerializer());

        // The registry must be set before any readWSDL call; documents read without it would not
        // yield the typed objects the processing steps test for.
        reader.setExtensionRegistry(er);

        reader.setFeature("javax.wsdl.verbose", true);
        // Imported documents are not loaded by the reader. Bindings and port types that come from
        // imports therefore show up as undefined, which is why processPorts and processServices
        // search imported artifacts through findBinding and findInterface.
        reader.setFeature("javax.wsdl.importDocuments", false);
    }
    
    /**
     * Builds the artifact for one WSDL, or returns the cached one for its fingerprint. The
     * artifact is stored in MetadataManager right after bindings are processed and before imports
     * are followed. An import chain leading back to this file therefore finds the cached entity
     * instead of reading it again. Imported artifacts are returned to processServices so undefined
     * bindings and port types can be looked up in them.
     */
    private ArtifactEntity readWSDL(URI wsdlURI) 
        throws Exception
    {
        ArtifactEntity wsdlArtifactEntity = null;
        
        MetadataManager metadataManager       = MetadataManager.getInstance();
        
        String wsdlSFID = null;
        
        try {
            // add loc to wsdl hash
            wsdlSFID = metadataManager.getFingerPrint(wsdlURI, ArtifactAlgorithm.XML );
            if (wsdlSFID == null) {
                String errMsg = "Failed to get fingerprint for artifact with URI: [" + wsdlURI + "]";
                logger.error(errMsg);
                throw new MetadataIntrospectionException(errMsg);
            }
            // Add to the hash
            importsTable.put( wsdlSFID, wsdlURI );
        } catch(Exception ex ) {
            // When handleException returns normally, processing continues with whatever
            // fingerprint was obtained, possibly none.
            handleException( ex );
        }
        
        // A hit here means this content was already introspected, possibly under another URI, and
        // the existing entity is returned unchanged.
        wsdlArtifactEntity = (ArtifactEntity )
            metadataManager.getArtifactEntity( wsdlSFID );
        if( wsdlArtifactEntity != null ){
            return wsdlArtifactEntity;
        }
        
        // The visitor reads the raw document for data outside WSDL4J's model: the JDOM document
        // for policies, adapter and B2B operation attributes, ports by binding, and a port address
        // table.
        WSDLExtensionsVisiter wsdlExtVisitor = new WSDLExtensionsVisiter(wsdlURI);
        
        String lWSDLString = wsdlURI.toString();
        // retrieve the basics of the WSDL to assemble the artifact entity
        Definition df = reader.readWSDL(lWSDLString );
        // The URL passed to the entity has its user info removed. The description comes from the
        // definition's documentation element through the DOM overload of getDescription.
        wsdlArtifactEntity = new ArtifactEntity( 
                getArtifactType(), 
                wsdlSFID,
                df.getTargetNamespace(), 
                FileUtils.stripUserInfo(new URL(lWSDLString)), 
                getDescription(df.getDocumentationElement()), 
                null, 
                ArtifactAlgorithm.WSDL);
        
        // Replace a "?wsdl" suffix in the artifact name with ".wsdl"
        if (wsdlArtifactEntity.getName().toLowerCase().indexOf("?wsdl") > 0) {
            // The match is case-insensitive, so a name such as OrderService?WSDL becomes
            // OrderService.wsdl. A name that begins with ?wsdl is left as is, because the test
            // requires an index above zero.
            String lName = wsdlArtifactEntity.getName();
            lName = lName.replaceAll("(?i)\\?wsdl", ".wsdl");

            wsdlArtifactEntity.setName(lName);
        }
        
        // process the partner links on the WSDL
        TPartnerLinkType[] partnerLinks = processPartnerLinkTypes( df, wsdlSFID );
        // Partner link types go on the artifact; processPartnerLinkTypes has already mapped each
        // of them to this fingerprint in the manager.
        for (TPartnerLinkType partnerLink : partnerLinks) {
            wsdlArtifactEntity.addPartnerLink( partnerLink );
        }

        // See if there's a wsp:Policy or WS-PolicyAttachment defined...
        processPolicies(wsdlArtifactEntity, wsdlExtVisitor.getDocument());

        // Run process porttypes
        processPortTypes(df, wsdlArtifactEntity, wsdlExtVisitor, wsdlURI);
        
        // process the bindings on the WSDL
        processBindings( df, wsdlArtifactEntity );
        
        // Add the artifact to the list
        metadataManager.putArtifactEntity( wsdlSFID, wsdlArtifactEntity );
        
        // Process the imports (ie. go recursive)
        ArrayList importedWsdlList = processImports( wsdlURI, df, wsdlArtifactEntity, wsdlSFID );
        
        // Process services...
        processServices(df, wsdlArtifactEntity, importedWsdlList, wsdlURI, wsdlExtVisitor );
        
        // Stored again after services have been processed; the earlier store, before imports, is
        // what lets recursive reads find this artifact in progress.
        metadataManager.putArtifactEntity( wsdlSFID, wsdlArtifactEntity );
        
        return wsdlArtifactEntity;
    }
    
    /**
     * Each policy reference URI found in the document becomes a sub-artifact related to this WSDL
     * with the policy-to-artifact relationship.
     */
    private void processPolicies(ArtifactEntity artifactEntity, Document doc)
            throws Exception {
        PolicyReferenceVisitor visitor = new PolicyReferenceVisitor(doc);
        for (String policyURI : visitor.getPolicyReferenceURIs()) {
            relateSubArtifact(artifactEntity, policyURI,
                    WSPolicyIntrospector.REL_POLICY_TO_ARTIFACT);
        }
    }
    
    /**
     * Follows three kinds of references in order: wsdl:import elements, then schema imports and
     * schema includes inside types. Each location is resolved against this WSDL's URI and
     * fingerprinted. A cached artifact is reused; an unknown one not already in importsTable is
     * introspected. Each resolved entity gets a manifest entry and an artifact-to-artifact
     * relationship. Only wsdl:import results go into the returned list.
     */
    private ArrayList processImports( 
        URI wsdlURI, 
        Definition df, 
        ArtifactEntity wsdlArtifactEntity, 
        String wsdlSFID )
            throws URISyntaxException, Exception
    {
        String loc = null;
        
        MetadataManager metadataManager = MetadataManager.getInstance();
        // Receives only entities reached through wsdl:import; schema imports and includes are
        // linked but never added, so findBinding and findInterface never search them.
        ArrayList importedWsdlList = new ArrayList();
        // Looping through Imports
        Map imports = df.getImports();
        // WSDL4J keys imports by namespace, and each value is a list, since one namespace can be
        // imported from several locations.
        Iterator importedWsdls = imports.values().iterator();
        while( importedWsdls.hasNext() ) {
            List importList = (List )importedWsdls.next();
            for( int i = 0; i < importList.size(); i++ ){
                Object impObject = importList.get( i );
                if( impObject instanceof Import ) {
                    Import wsdlImport = (Import )impObject;
                    logger.debug( "Processing Import - Namespace: [" + wsdlImport.getNamespaceURI() 
                        + "] Location: [" + wsdlImport.getLocationURI() + "]" );
                    // Get the sfid for this file and see if we have it
                    loc = wsdlImport.getLocationURI();
                    ArtifactEntity importEntity = null;
                    // An import without a location attribute is skipped entirely, with no manifest
                    // entry and no relationship.
                    if (!StringUtils.isEmpty(loc)) {
                        URI importURI = MetadataIntrospectorBase.resolveURI( loc, wsdlURI );
                        try {
                            // Fingerprint equality with this WSDL only catches a document
                            // importing itself; longer cycles are cut by the cache and
                            // importsTable checks that follow.
                            String importFp = 
                                metadataManager.getFingerPrint( importURI, ArtifactAlgorithm.XML );
                            // Check for circular dependencies first
                            if( !wsdlSFID.equals( importFp ) ) {
                                importEntity = ( ArtifactEntity )
                                    metadataManager.getArtifactEntity( importFp );
                                // A fingerprint already in importsTable without a cached entity
                                // belongs to a read that started but has not stored its artifact,
                                // so importEntity stays null and the import is not linked.
                                if (importEntity == null) {
                                    // Have we processed it previously?
                                    if (importsTable.get(importFp) == null) {
                                        // Go recursive on the WSDL
                                        MetadataIntrospector introspector = 
                                            metadataManager.getMetadataIntrospector(importURI);
                                        // The manager picks the introspector for the URI, so the
                                        // imported file goes through whichever introspector
                                        // handles it, recursing into readWSDL for WSDLs.
                                        importEntity = (ArtifactEntity) introspector.introspect(importURI);
                                    }
                                    // The relative path is set only on entities introspected just
                                    // now. A cached entity keeps the path given by whichever WSDL
                                    // first caused it to be read.
                                    if (importEntity != null) {
                                        importEntity.setRelativePath(loc);
                                    }
                                }
                                
                                if( importEntity != null ){
                                    // Add this to the list of imported wsdls
                                    importedWsdlList.add( importEntity );
                                    // Create import manifests
                                    wsdlArtifactEntity.addManifestEntry(importEntity, 
                                        wsdlURI.toString(), 
                                        importURI,
                                        loc );
                                    // The third argument marks the relationship the same way as
                                    // the schema cases below; importedWsdlList lets
                                    // processServices search these entities in addition to the
                                    // relationships.
                                    wsdlArtifactEntity.addRelationship(importEntity, 
                                        REL_ARTIFACT_TO_ARTIFACT, true );
                                }
                            } else {
                                logger.debug( "Found circular dependency. Ignoring import for file: [" 
                                    + importURI + "] Import Info - Namespace: [" + wsdlImport.getNamespaceURI() 
                                    + "] Location: [" + wsdlImport.getLocationURI() + "]" );
                            }
                        } catch( Exception ex ) {
                            // A failure on one import goes to handleException; if that returns
                            // normally, the loop moves on to the next import.
                            handleException( ex );
                        }
                    }
                }
            }
            
        }
        // XSD Imports in wsdl types
        Types types = df.getTypes();
        // A WSDL without a types section skips both schema loops, and only wsdl:import results are
        // returned.
        if (types != null) {
            List list = types.getExtensibilityElements();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // Only elements typed as Schema, through the mapping registered in init, are
                // inspected; any other extension element under types is ignored.
                if (obj instanceof Schema) {
                    Schema schema = (Schema) obj;
                    if (schema.getElement() != null) {
                        logger.debug("GetElement: " + schema.getElement().toString());
                    }
                    // Schema imports are grouped by namespace into lists, like WSDL imports.
                    Map iMap = schema.getImports();
                    Iterator iit = iMap.keySet().iterator();
                    while (iit.hasNext()) {
                        Object key = iit.next();
                        List value = (List) iMap.get(key);
                        for (int i = 0; i < value.size(); i++) {
                            SchemaImport imp = (SchemaImport) value.get(i);
                            // Imports without schemaLocation are skipped, since there is nothing
                            // to resolve or fingerprint.
                            if (!StringUtils.isEmpty(imp.getSchemaLocationURI())) {
                                URI importURI = resolveURI(imp.getSchemaLocationURI(), wsdlURI );
                                try {
                                    String typeFp = 
                                        metadataManager.getFingerPrint( importURI, ArtifactAlgorithm.XML );
                                    // Check for circular dependencies first
                                    if (!wsdlSFID.equals(typeFp)) {
                                        ArtifactEntity importEntity = (ArtifactEntity) 
                                            metadataManager.getArtifactEntity(typeFp);
                                        // The same gating as for WSDL imports applies, but the
                                        // introspector comes from getIntrospector through
                                        // processXSDImport rather than from the manager.
                                        if ((importEntity == null) && (importsTable.get(typeFp) == null)) {
                                            importEntity = (ArtifactEntity) processXSDImport(importURI);
                                            if (importEntity != null) {
                                                importEntity.setRelativePath(imp.getSchemaLocationURI());
                                            }
                                        }
                                        
                                        // Linked to the artifact but not added to
                                        // importedWsdlList.
                                        if( importEntity != null ){
                                            // Create import manifests
                                            wsdlArtifactEntity.addManifestEntry(importEntity, 
                                                wsdlURI.toString(), 
                                                importURI, 
                                                imp.getSchemaLocationURI() );
                                            wsdlArtifactEntity.addRelationship( importEntity, 
                                                REL_ARTIFACT_TO_ARTIFACT, true );    
                                        }
                                        
                                    } else {
                                        logger.debug( "Found circular dependency. Ignoring import for file: [" 
                                            + importURI + "] Import Info - Namespace: [" + imp.getNamespaceURI() 
                                            + "] Location: [" + imp.getSchemaLocationURI() + "]" );
                                    }
                                } catch( Exception ex ) {
                                    handleException( ex );
                                }
                            }                            
                        }
                    }

                    // Includes carry only a location, no namespace, and otherwise go through the
                    // same fingerprint, cache and importsTable steps as schema imports.
                    List iList = schema.getIncludes();
                    Iterator incIt = iList.iterator();
                    while (incIt.hasNext()) { 
                        SchemaReference inObj = (SchemaReference) incIt.next();
                        loc = inObj.getSchemaLocationURI();
                        if (!StringUtils.isEmpty(loc)) {
                            URI importURI = resolveURI(loc, wsdlURI );
                            try {
                                String includeFp = 
                                    metadataManager.getFingerPrint( importURI, ArtifactAlgorithm.XML );
                                // Check for circular dependencies first
                                if (!wsdlSFID.equals(includeFp)) {
                                    ArtifactEntity importEntity = (ArtifactEntity) 
                                        metadataManager.getArtifactEntity( includeFp );
                                    // Cached entities are reused as is; only newly introspected
                                    // includes get their relative path set from the include's
                                    // schemaLocation.
                                    if ((importEntity == null) && (importsTable.get(includeFp) == null)) {
                                        importEntity = (ArtifactEntity) processXSDImport( importURI );
                                        if( importEntity != null ){
                                            importEntity.setRelativePath(inObj.getSchemaLocationURI());
                                        }
                                    }
                                    
                                    if( importEntity != null ){
                                        // Create import manifests
                                        wsdlArtifactEntity.addManifestEntry(importEntity, 
                                            wsdlURI.toString(), 
                                            importURI, 
                                            inObj.getSchemaLocationURI() );
                                            wsdlArtifactEntity.addRelationship( importEntity, 
                                            REL_ARTIFACT_TO_ARTIFACT, true );    
                                    }
                                    
                                } else {
                                    logger.debug( "Found circular dependency. Ignoring import for file: [" 
                                        + importURI + "] Location: [" + inObj.getSchemaLocationURI() + "]" );
                                }
                            } catch( Exception ex ) {
                                handleException( ex );
                            }
                        }
                    }

                }
            }
        }
        // Returned in import order; empty when the document has no usable wsdl:import.
        return importedWsdlList;
    }
    
    /**
     * Creates an interface entity for each port type defined in this document and relates it to
     * the artifact. Port types marked undefined are references to imported definitions and are
     * only logged here. processServices later finds them through findInterface, while getInterface
     * finds the local ones through these relationships.
     */
    private void processPortTypes(
        Definition df, 
        ArtifactEntity wsdlArtifactEntity, 
        WSDLExtensionsVisiter wsdlExtVisitor, 
        URI wsdlURI )
            throws Exception
    {
        // Reassigned on each iteration; each interface is attached to the artifact inside the
        // loop, so only the last one remains in this variable.
        AbstractEntity interfaceEntity = null;
        // Loop through the porttypes in the wsdl
        Map portTypeMap = df.getPortTypes();
        Iterator iterator = portTypeMap.values().iterator();
        while( iterator.hasNext() ){
            PortType portType = (PortType )iterator.next();
            // With importDocuments off, a port type referenced from an imported document is
            // undefined here and gets no interface from this artifact.
            if( !portType.isUndefined() ) {
                // Create the interface entity - we expect it to be defined here
                interfaceEntity = newInterfaceEntity( df, portType );
                interfaceEntity.addHarvesterProperty(HP_INTERFACE_TYPE, "Web Service");
                // The full summary is generated only to take its port type section; the abstract
                // summary copies that section alone, without services.
                WsdlSummaryDocument.WsdlSummary summary = summarizer.generateWSDLSummary(portType);
                
                WsdlSummaryDocument.WsdlSummary abstractSummary = WsdlSummaryDocument.WsdlSummary.Factory.newInstance();
                abstractSummary.setPorttypes(summary.getPorttypes());

                String wsdlURIString = wsdlURI.toString();
                
                // The location is recorded only for remote URLs and without user info; a local
                // file gets no location in the summary.
                if (FileUtils.isRemoteURL(wsdlURIString)) {
                    abstractSummary.setWsdlLocation(FileUtils.stripUserInfo(new URL(wsdlURIString)));
                }

                interfaceEntity.setWsdlSummary(abstractSummary);
                
                // The B2B operations come from the whole document, not from this port type, so
                // when several port types are defined each interface receives the same B2B adapter
                // entries.
                processB2BAdapters(interfaceEntity, wsdlExtVisitor);
                
                // getInterface matches port types to interfaces by walking these artifact-to-asset
                // relationships.
                wsdlArtifactEntity.addRelationship( 
                    interfaceEntity, REL_ARTIFACT_TO_ASSET, false );
            } else {
                logger.debug( 
                    "Skipping processing of PortType: [" 
                    + portType.getQName() 
                    + "] for ArtifactAsset - ID: [" 
                    + wsdlArtifactEntity.getId() 
                    + "] Name: [" 
                    + wsdlArtifactEntity.getName() 
                    + "] Path: [" 
                    + wsdlArtifactEntity.getPath() 
                    + "] as it not defined in this artifact." );
            }
        }
        
    }    
    
    /**
     * The description is found by reopening the document and searching for a portType element with
     * this local name; the overridable method lets subclasses build a different interface entity.
     */
    protected AbstractEntity newInterfaceEntity( Definition df, PortType portType ) throws Exception {
        return new AbstractEntity( TYPE_INTERFACE,
            portType.getQName().getNamespaceURI(),
            portType.getQName().getLocalPart(),
            getDescription(df, portType.getQName().getLocalPart(), "portType"), 
            null, null );
    }
    
    /**
     * Stores all bindings of this definition in the manager under the artifact id, where
     * getBinding looks them up for WSDLs that import this one. A document with no bindings stores
     * nothing, which getBinding treats as no match.
     */
    private void processBindings( Definition df, ArtifactEntity wsdlArtifactEntity )
        throws Exception
    {
        // Collect the bindings of this WSDL
        Map bindingMap = df.getBindings();
        // Collected into a plain list because the manager stores a list per artifact id, and
        // getBinding scans it in order.
        ArrayList bndList = new ArrayList();
        Iterator iterator = bindingMap.values().iterator();
        while( iterator.hasNext() ){
            Binding binding = (Binding )iterator.next();   
            bndList.add( binding );
        }
        
        if( bndList.size() > 0 ) {
            MetadataManager.getInstance().addWsdlBindings(
                wsdlArtifactEntity.getId(), bndList );
        }
    }
    
    /**
     * For each service, builds a service entity with summary and internal name. It then processes
     * its ports and adapters and links the service to the interface of every port type its ports
     * use. A port type missing both here and in every imported WSDL aborts introspection with an
     * exception.
     */
    private void processServices(
        Definition df,
        ArtifactEntity wsdlArtifactEntity,
        List importedWsdlList,
        URI wsdlURI,
        WSDLExtensionsVisiter wsdlExtVisitor)
        throws Exception
    {
        AbstractEntity serviceEntity = null;
        // Loop through the services in this definition
        Map serviceMap = df.getServices();
        Iterator iterator = serviceMap.values().iterator();
        while(iterator.hasNext()){
            // Fresh for each service; processPorts fills it with endpoint entities, and
            // processAdapters reads it to attach adapters to those endpoints.
            List endpointList = new ArrayList();
            Service service = (Service )iterator.next();
            // Create the service entity
            serviceEntity = newServiceEntity( service );
            // The internal name is looked up by this WSDL's URI, so every service in the document
            // receives the same internal name.
            String internalName = null;
            if(MetadataManager.getInstance().getURIInternalNameMap().get(wsdlURI)!=null){
            	internalName = (String)MetadataManager.getInstance().getURIInternalNameMap().get(wsdlURI);
            	serviceEntity.setInternalName(internalName);
            }
            // The summary is built from the service together with the definition; only the service
            // location fields are filled in here.
            WsdlSummaryDocument.WsdlSummary summary = summarizer.generateWSDLSummary(service, df);
            serviceEntity.setWsdlSummary( summary );

            String wsdlURIString = wsdlURI.toString();
            
            /*
             * Strip userinfo since this info most likely contains a password.
             */
            wsdlURIString = FileUtils.stripUserInfo(new URL(wsdlURIString));

            
            // Location fields are set only for remote URLs, using the string already stripped of
            // user info.
            if (FileUtils.isRemoteURL(wsdlURIString)) {
                
                summary.setWsdlLocation(wsdlURIString);
                
                if (summary.getServices() != null
                 && summary.getServices().getService() != null) {
                    
                     summary.getServices().getService().setServiceWsdlLocation(wsdlURIString);
                }
                
            }
            
            // Go process the Ports for this service
            List portTypeList = processPorts(df, service, serviceEntity, wsdlArtifactEntity, importedWsdlList, wsdlExtVisitor, endpointList, wsdlURI );
            // Process JCA Adapters if any for this service
            processAdapters(service,serviceEntity, wsdlArtifactEntity, wsdlExtVisitor, endpointList);

            // By this point ports, endpoints and adapters have been attached to the entity built
            // above.
            boolean lProcessService = true;
            
            // Only the exact string "false" for this internal name disables processing; a missing
            // entry or any other value leaves the service as is.
            if(MetadataManager.getInstance().getProcessServiceMap().get(internalName)!=null){
            	 if(((String)MetadataManager.getInstance().getProcessServiceMap().get(internalName)).equals("false"))
            		 lProcessService=false;
            }
            
            // The replacement entity has only the asset type and internal name. The interface
            // relationships and SCA names below go to it, while the entity holding the endpoints
            // is no longer referenced here.
            if(!lProcessService){
            	serviceEntity = new AbstractEntity( serviceEntity.getAssetType(),
            			null,
            			null,
            			null,
            			null, null );
            	serviceEntity.setInternalName(internalName);
            }
            
            // The port types come from processPorts without duplicates, so each interface is
            // linked once per service.
            for( int i = 0; i < portTypeList.size(); i++ ) {
                PortType portType = (PortType )portTypeList.get(i);
                // A defined port type is first looked up among this artifact's own interfaces,
                // then among imported WSDLs. An undefined one goes straight to the imports. Each
                // search starts with a new visited set.
                AbstractEntity interfaceEntity = null;
                // Retrieve the relevant interface by porttype name.
                // If it is not defined or given to us here as an "import" of a wsdl
                // then we have to return an exception.
                if( portType.isUndefined() ) {
                    // Find the interface entity based on this one
                    interfaceEntity = findInterface( portType.getQName(), importedWsdlList, new HashSet() );
                } else {
                    // check with the wsdl itself
                    interfaceEntity = getInterface( portType.getQName(), wsdlArtifactEntity );
                    if( interfaceEntity == null ) { interfaceEntity = findInterface( portType.getQName(), importedWsdlList, new HashSet() ); }
                } 
                // We didn't find it. return exception
                if( interfaceEntity == null ) {
                    // Thrown after logging, so one unresolved port type ends the whole
                    // introspection of this WSDL rather than just this service.
                    String errMsg = "Invalid WSDL. PortType [" 
                        + portType.getQName() 
                        + "] is not defined in the current document [" + df.getDocumentBaseURI()      
                        + "] or in any imported WSDL from this documents. Cannot proceed.";
                    logger.error(errMsg);
                    throw new MetadataIntrospectionException(errMsg);
                    
                }
                // Create the relationship
                interfaceEntity.addRelationship( 
                    serviceEntity, REL_INTERFACE_TO_SERVICE, false );

                // For example, namespace urn:orders and interface short name OrderPT give
                // urn:orders#wsdl.interface(OrderPT), stored on both the service and the
                // interface.
                String scaName = serviceEntity.getNamespace() + "#wsdl.interface(" + interfaceEntity.getShortName() + ")";
                serviceEntity.addHarvesterProperty(HP_SCA_NAME, scaName);
                interfaceEntity.addHarvesterProperty(HP_SCA_NAME, scaName);

                // Runs once per linked interface, after the SCA name has been set on both
                // entities.
                wireExistingCompositeReferences(serviceEntity, interfaceEntity, oerWriter);
            }
        }
    }
    
    /**
     * The service's namespace and local name become the entity's namespace and name; the
     * description comes from the service's documentation element.
     */
    protected AbstractEntity newServiceEntity( Service service ) throws Exception {
        AbstractEntity serviceEntity = new AbstractEntity( TYPE_SERVICE, 
            service.getQName().getNamespaceURI(),
            service.getQName().getLocalPart(),
            getDescription( service.getDocumentationElement() ), null, null );
        return serviceEntity;
    }


    
    /**
     * Looks up documentation without WSDL4J's model by reopening the document at the definition's
     * base URI and parsing it with JDOM. Called for each port type and each port, so the document
     * is fetched and parsed once per call. Returns the rendered documentation of the first match,
     * or an empty string when nothing matches or anything fails.
     */
    private String getDescription( Definition pDef, String pElementName, String pElementType ) {
        String lDescription = "";
        InputStream lStream = null;
        Document lDoc = null;
        try {
            // The base URI must be a valid URL; a relative or malformed one throws, and the catch
            // turns that into an empty description.
            URL lUrl = new URL( pDef.getDocumentBaseURI() );
            lStream = lUrl.openStream();
            
            lDoc = XmlUtil.createDocument( lStream );
            // Only direct children of the definitions root are scanned; documentation for nested
            // elements other than ports is not reached.
            Element lElement = XmlUtil.createElementTree( lDoc, "definitions" );
            List lContent = lElement.getContent();
            for (int i=0; i < lContent.size(); i++) {
                if (!(lContent.get(i) instanceof Element )) continue;
                Element lChildElement = (Element )lContent.get(i);
                
                // getAttributeValue gives null for an element without a name attribute, and the
                // equals test on the requested name then just fails.
                if( lChildElement.getName().equals( pElementType ) && pElementName.equals( lChildElement.getAttributeValue( "name" ) ) ){
                    List lChildContent = lChildElement.getContent();
                    for( int x = 0; x < lChildContent.size(); x++ ) {
                        if( !(lChildContent.get(x) instanceof Element)) continue;
                        Element lChildDocElement = (Element )lChildContent.get(x);
                        if( lChildDocElement.getName().equals( "documentation" ) ){
                            return( getDescription( lChildDocElement ) ); 
                        }
                    }                
                } else if( lChildElement.getName().equals( "service" ) 
                    && pElementType.equals( "port" ) ){
                    // Ports are matched by name across all services in order, so with two services
                    // that both have a port of this name, the first service's documentation is
                    // used.
                    List lChildContent = lChildElement.getContent();
                    for( int j = 0; j < lChildContent.size(); j++ ) {
                        if( !(lChildContent.get(j) instanceof Element) ) continue;
                        Element lPortElement = (Element )lChildContent.get(j);
                        // A port element without a name attribute throws here, which the catch
                        // turns into an empty description.
                        if( lPortElement.getName().equals( "port" )
                            && lPortElement.getAttribute( "name" ).getValue().equals( pElementName ) ) {
                            List lPortContent = lPortElement.getContent();
                            for( int x = 0; x < lPortContent.size(); x++ ) {
                                if( !(lPortContent.get(x) instanceof Element) ) continue;
                                Element lChildPortElement = (Element )lPortContent.get(x);
                                if( lChildPortElement.getName().equals( "documentation" ) ){
                                    return( getDescription( lChildPortElement ) ); 
                                }
                            }                
                        }
                    }
                            
                    lChildElement.getChildren( "port" );
                }
            }        
        } catch( Exception e ) {
            // Any failure in fetching, parsing or scanning yields an empty description rather than
            // an exception.
            return( "" );
        } finally {
            // A return inside finally replaces any value from the try, so an IOException on close
            // yields an empty description even after a match.
            try {
                if (lStream != null)
                    lStream.close();
            } 
            catch (IOException io) {
                return ( "" );
            }
        }
        // Reached only when no matching element with documentation was found; the value is still
        // the empty string.
        return( lDescription );
    }
     
    
    // We're returning a list of porttypes referenced by this service
    // It could be possible that they are defined else where
    private List processPorts( 
        Definition df, 
        Service service, 
        AbstractEntity serviceEntity, 
        ArtifactEntity wsdlArtifactEntity,
        List importedWsdlList,
        WSDLExtensionsVisiter wsdlExtVisitor,
        List endpointList,
        URI pWsdlURI )
        throws Exception
    {
        // Holds the distinct port types in the order their ports are reached; processServices
        // links the service to an interface for each one.
        ArrayList ptList = new ArrayList();
        Map portMap = service.getPorts();
        Iterator iterator = portMap.values().iterator();
        while( iterator.hasNext() ){
            Port port = (Port )iterator.next();
            // Get the port type from the port.
            PortType portType = null;
            Binding portBinding = port.getBinding();
            // With imports not loaded by the reader, a binding from an imported WSDL is undefined
            // here. It is searched in the bindings processBindings cached for the imported
            // artifacts and their imports; if none has it, introspection stops with an exception.
            if( portBinding.isUndefined() ) { 
                // Let's try retrieving the binding from a WSDL 
                // that was imported into this WSDL document
                Binding realBinding = findBinding( portBinding.getQName(), importedWsdlList, new HashSet() );
                if( realBinding == null ) {
                    String errMsg = "Invalid WSDL. Binding [" 
                        + portBinding.getQName() 
                        + "] is not defined in the current document [" + df.getDocumentBaseURI()      
                        + "] or in any imported WSDL from this documents. Cannot proceed.";
                    logger.error(errMsg);
                    throw new MetadataIntrospectionException(errMsg);
                } else {
                    portType = realBinding.getPortType();
                }
            } else {
                // For a locally defined binding, the port type comes straight from it and may be
                // null, which the next check rejects.
                portType = port.getBinding().getPortType();
            }
            // Throw exception since schema requires the port type to be real
            if( portType == null ) {
                // A port whose binding has no port type aborts processing of the whole WSDL, like
                // an unresolved binding.
                String errMsg = "No PortType found for Port: [" + port.getName() 
                    + "] from Service: [" + service.getQName() + "]... Cannot proceed.";
                logger.error(errMsg);
                throw new MetadataIntrospectionException(errMsg);
            } 
            
            // Add to list
            if( !ptList.contains( portType ) )
                ptList.add( portType );
            
            // Create the endpoint entity...
            Pair<String, String> endpointPair = getPortAddress( port, wsdlExtVisitor );
            // The first element is the address and the second the transport name; either may be
            // null when no address element or table entry supplied one.
            String endpointURI  = endpointPair.getA();
            String transportType = endpointPair.getB();
            
            /* Determines if we want to publish this endpointURI to the endpoint
             * metadata as a special property. When the port has no address,
             * the port name is used instead and it is not published.
             */
            boolean lPublishURI = true;

            // For example, a port OrderPort without any address gets the endpoint URI OrderPort,
            // and no endpoint URI or port QName properties are published for it.
            if (endpointURI == null) {
                endpointURI = port.getName();
                lPublishURI = false;
            }

            // Canonicalize the URI before populating the endpoint metadata
            endpointURI = FileUtils.canonicalizeURI(endpointURI);

            // The URI is canonicalized before the entity is built, so the endpoint and its
            // published properties hold the same form.
            AbstractEntity endpointEntity 
                = newEndpointEntity(df, service, port, portType, endpointURI);

            // For example, service short name OrderService, endpoint short name OrderPort and
            // namespace urn:orders give urn:orders#wsdl.endpoint(OrderService/OrderPort).
            endpointEntity.addHarvesterProperty(HP_SCA_NAME, serviceEntity.getNamespace() + "#wsdl.endpoint(" + serviceEntity.getShortName() + "/" + endpointEntity.getShortName() + ")");

            // Wiring uses the same service entity that receives the endpoint relationship below,
            // together with the configured deployment server URL.
            wireExistingCompositeDeploymentReferences(endpointEntity, serviceEntity,
            										  config.getDeploymentServerURL(), oerWriter);

            // Set even when getPortAddress found no transport, in which case the value passed is
            // null.
            endpointEntity.addHarvesterProperty(HP_TRANSPORT_TYPE, transportType);
            if( lPublishURI ) {
                endpointEntity.addCustomData(CD_ENDPOINT_URI, endpointURI);
                endpointEntity.addHarvesterProperty(HP_ENDPOINT_URI, endpointURI);

                // The port QName uses the service's namespace; QName's string form gives
                // {urn:orders}OrderPort for port OrderPort in namespace urn:orders.
                String portQNameStr = new QName(service.getQName().getNamespaceURI(), port.getName()).toString();
                endpointEntity.addCustomData(CD_PORT_QNAME, portQNameStr);
                endpointEntity.addHarvesterProperty(HP_PORT_QNAME, portQNameStr);
            }
            // processAdapters later receives this list and attaches JCA or SOAP adapter data to
            // these endpoints.
            endpointList.add(endpointEntity);
            // Add the relationship to the artifact.
            endpointEntity.addRelationship( wsdlArtifactEntity, REL_ARTIFACT_TO_ASSET, true );
                
            // Create the service to endpoint relationship
            serviceEntity.addRelationship(endpointEntity, REL_SERVICE_TO_ENDPOINT, false);
            // Add the service type
            serviceEntity.addHarvesterProperty( HP_SERVICE_TYPE, "Web Service" );
            // The service type is set once per port, so a service without ports gets neither this
            // custom data nor the harvester property.
            serviceEntity.addCustomData(CD_SERVICE_TYPE, "Web Service" );
        
            // The test is case-sensitive and matches Callback anywhere in the name. The table is
            // keyed by the artifact, so each non-callback port of the same WSDL is put under the
            // same key in turn.
            if(endpointEntity.getName().indexOf("Callback")<=-1) {
            	// Add it to our hash, in order for us to be able to handle the
                // psuedo endpoint scenario - ie. artifact as endpoint
                MetadataManager.endpointTable.put(wsdlArtifactEntity, endpointEntity);
            }

        }
        return( ptList );
    }
    
    /**
     * The endpoint URI goes into the entity's last constructor argument, and the configured
     * deployment server URL is added as a harvester property.
     */
    protected AbstractEntity newEndpointEntity(Definition df, Service service, Port port, PortType portType, String endpointURI ) throws Exception {
        AbstractEntity endpointEntity 
            = new AbstractEntity(TYPE_ENDPOINT,
                service.getQName().getNamespaceURI(), 
                port.getName(), 
                getDescription(df, port.getName(), "port"),
                null, endpointURI);
        endpointEntity.addHarvesterProperty(HP_DEPLOYMENT_URL, config.getDeploymentServerURL());
        
        return endpointEntity;
    }
    
    /**
     * Matches JCA binding operations to service ports using the visitor's document-wide maps and
     * creates a JCA adapter for each match. Operation keys must contain a slash, binding name
     * first and operation second. A service whose document yields no match gets a SOAP application
     * instead. The maps are not limited to the given service, so every service in one document
     * runs the same matches.
     */
    private void processAdapters(Service service, 
                                 AbstractEntity serviceEntity,
                                 ArtifactEntity wsdlArtifact, 
                                 WSDLExtensionsVisiter wsdlExtVisitor,
                                 List endpointList) throws Exception {
        // Set once any operation matches a service entry; the SOAP application after the loop is
        // created only when no operation matched.
        boolean createdJCAAdapter = false; // initially set to false
        Map operationMap = wsdlExtVisitor.getAdapterOperationAttributes();
        Map serviceMap   = wsdlExtVisitor.getAdapterServiceAttributes();
        Map portsByBinding = wsdlExtVisitor.getPortsByBinding();
        
        Iterator opIter  = operationMap.entrySet().iterator();
        
        //go through the binding operation attributes and see if it has JCA tag
        while (opIter.hasNext()) {
            // Each entry maps an operation key such as FileBinding/Read to that operation's
            // attributes.
            Map.Entry opEntry      = (Map.Entry)opIter.next();
            String opKey           = (String)opEntry.getKey();
            Map<String, String> opAttributes = (Map<String, String>)opEntry.getValue();
            
            // A key without a slash would have no second part, so the split requires the
            // binding/operation form; FileBinding/Read gives binding FileBinding and operation
            // Read.
            String[] keyParts = opKey.split("\\/");
            String bindingName = keyParts[0];
            String opName      = keyParts[1];
            String jcaSpec     = null;
            
            // If both InteractionSpec and ActivationSpec are present, the one reached last in map
            // iteration wins.
            for(Map.Entry<String, String> entry : opAttributes.entrySet()){
                
            	if(entry.getKey().equals("InteractionSpec")){
            		jcaSpec = entry.getValue();
            	}
            	
            	if(entry.getKey().equals("ActivationSpec")){
            		jcaSpec = entry.getValue();
            	}
            }
            
            //Now we get the service attributes matching the binding
            Iterator serviceIterator = serviceMap.entrySet().iterator();
            
            //This holds services against their portnames
            while(serviceIterator.hasNext()){
            
            	// Keys in this map carry the port name after the first slash; the match uses the
            	// key that portsByBinding holds for this operation's binding.
            	Map.Entry serviceEntry = (Map.Entry)serviceIterator.next();
            	String serviceKey = (String)serviceEntry.getKey();
            	
            	Map<String,String> serviceAttributes = (Map<String,String>)serviceEntry.getValue();
            	
            	// A binding absent from portsByBinding gives null, which never equals a key, so
            	// its operations produce no adapter.
            	if(serviceKey.equals(portsByBinding.get(bindingName))){
            		
            		// Yep this is jca
                    createdJCAAdapter = true;
                    
                    // For a key such as X/FilePort, the port name is FilePort.
                    String portName = serviceKey.split("\\/")[1];
                    String csAdapterName = null;
                    
                    for (Map.Entry<String, String> entry : serviceAttributes.entrySet()) {
                        if(entry.getKey().equals("cs.AdapterName")){
                        	csAdapterName = entry.getValue();
                        }  
            		}
            			
            	// Passed with the operation and service attributes, the endpoint list filled by
            	// processPorts and the current service entity as owner.
            	adapterHelper.createJCAAdapter(jcaSpec,
            								   null,
            								   csAdapterName,
            								   serviceEntity,
            								   endpointList,
            			                       opKey,
            			                       portName,
            			                       opName,
            			                       opAttributes,
            			                       serviceAttributes);
            			
            	// The mappings URL from the operation's attributes, null when absent, is related
            	// to the WSDL artifact as a sub-artifact.
            	String topLinkMappingsURL = opAttributes.get("MappingsMetaDataURL");
            	relateSubArtifact(wsdlArtifact, topLinkMappingsURL);
                }
            }
        }
        
        // Create SOAP applications if we haven't posted JCA / JMS relationships
        if( ! createdJCAAdapter )
            adapterHelper.createSOAPApplication( service, serviceEntity, endpointList );
    }
    
    /**
     * Attaches one B2B JCA adapter entry to the interface for each B2B operation the visitor
     * found, with no endpoint list and an empty service attribute map. The full operation key
     * serves as both operation key and port name.
     */
    private void processB2BAdapters(AbstractEntity interfaceEntity,
                                    WSDLExtensionsVisiter wsdlExtVisitor) throws Exception {
        Map operationMap = wsdlExtVisitor.getB2BOperationAttributes();
        Iterator opIter  = operationMap.entrySet().iterator();
        
        // go through the binding operation attributes and see if it has JCA tag
        while (opIter.hasNext()) {
            Map.Entry opEntry = (Map.Entry) opIter.next();

            String opKey = (String)opEntry.getKey();
            Map<String, String> opAttributes = (Map<String, String>)opEntry.getValue();

            String[] nameParts = opKey.split("\\/");
            // The last segment after a slash is the operation name, so Binding/Send gives Send; a
            // key without a slash is used whole.
            String opName = nameParts[nameParts.length - 1];
        
            adapterHelper.createJCAAdapter(null,
                                           "B2B",
                                           null,
                                           interfaceEntity,
                                           null, // No endpoint list
                                           opKey,
                                           opKey,
                                           opName,
                                           opAttributes,
                                           Collections.EMPTY_MAP);
        }
    }
    
    /**
     * Searches the imported entities depth first and returns the first binding found. The shared
     * visited set stops any artifact id from being searched twice, even across branches. Items
     * that are not artifact entities are skipped, and null means no imported WSDL defines the
     * binding.
     */
    public Binding findBinding( QName bindingName, List importedWsdlList, Set visited )
        throws Exception
    {
        Binding binding = null;
        for( int i = 0; i < importedWsdlList.size(); i++ ) {
            if( importedWsdlList.get( i ) instanceof ArtifactEntity ) {
                binding = findBinding( bindingName, (ArtifactEntity )importedWsdlList.get(i), visited );
                if( binding != null )
                    return( binding );
            }
        }
        // Here the value is null, because any non-null result was returned inside the loop.
        return( binding );
    }
    
    /**
     * Looks in the cached entity for this id first, then recursively in the WSDL entities it is
     * related to. An empty id, an id already in visited or an uncached id gives null.
     */
    public Binding findBinding( QName bindingName, ArtifactEntity entity, Set visited )
        throws Exception 
    {
        // Get the imported wsdl artifactEntity
        if( entity.getId() == null || entity.getId().trim().length() == 0 || !visited.add( entity.getId() ) )
            return null;
        // Get the artifact entity
        if( MetadataManager.getInstance().getArtifactEntity( entity.getId() ) == null )
            return null;
        // The cached instance is read because bindings and relationships were recorded against the
        // artifact stored under this id.
        ArtifactEntity wsdlArtifactEntity = (ArtifactEntity )
            MetadataManager.getInstance().getArtifactEntity( entity.getId() );
        
        // Checks this artifact's own cached bindings before descending into the WSDLs it imported.
        Binding binding = getBinding( bindingName, wsdlArtifactEntity );
        if( binding != null )
            return( binding );
        // Check all the sub WSDLs for this WSDL and look
        String WSDL_TYPE = getArtifactType();
        // Only related entities of this introspector's artifact type are followed; interfaces,
        // endpoints and other artifact types are not searched. For example, A imports B, which
        // imports C where the binding lives: the search moves from B to C through B's
        // relationships.
        ArrayList entityList = new ArrayList();
        List<Relationship> relArray = wsdlArtifactEntity.getRelationships();
        for (Relationship rel : relArray) {
            if( rel.getRelatedTo().getAssetType().equals( WSDL_TYPE ) )
                entityList.add( rel.getRelatedTo() );
        }
        // Recursion shares the visited set, so an import cycle ends when an id repeats.
        if( entityList.size() > 0 ) {
            return( findBinding( bindingName, entityList, visited ) );
        }
        // Didn't find anything
        return( null );
    }
    
    /**
     * Compares the requested name with cached bindings by QName string form, {namespace}local, and
     * returns the first match in list order.
     */
    private static Binding getBinding( QName bindingName, ArtifactEntity entity )
        throws Exception
    {
        // An entity without an id cannot have cached bindings, since processBindings stores them
        // by id.
        if( entity.getId() == null )
            return null;
        // Retrieve from cache
        List bndList = MetadataManager.getInstance()
            .getWsdlBindings( entity.getId() );
        // No list is stored for an artifact without bindings.
        if( bndList == null )
            return null;
        for( int i = 0; i < bndList.size(); i++ ){
            Binding binding = null;
            if( bndList.get(i) instanceof Binding )
                binding = (Binding )bndList.get(i);
            if( binding !=  null ){
                if( binding.getQName().toString().equals( bindingName.toString() ) )
                    return( binding );
            }
        }
        return( null );
    }
    
    /**
     * Same depth-first search as the list form of findBinding, but for interface entities matched
     * by port type name; the first match wins.
     */
    private static AbstractEntity findInterface(QName portTypeName, List importedWsdlList, Set visited) throws Exception {
        AbstractEntity interfaceEntity = null;
        
        for (int i = 0; i < importedWsdlList.size(); i++) {
            if (importedWsdlList.get(i) instanceof ArtifactEntity) {
                interfaceEntity = findInterface(portTypeName, (ArtifactEntity) importedWsdlList.get(i), visited);
                if (interfaceEntity != null) return interfaceEntity;
            }
        }
        
        return interfaceEntity;
    }
    
    /**
     * Searches the cached entity for this id, then the given entity itself, then the WSDLs the
     * cached entity relates to. A blank id, an id already visited or an uncached id yields null.
     */
    public static AbstractEntity findInterface(QName portTypeName, ArtifactEntity entity, Set visited) throws Exception {
        if (entity.getId() == null || entity.getId().trim().length() == 0 || !visited.add(entity.getId())) {
            return null;
        }
        
        if (MetadataManager.getInstance().getArtifactEntity(entity.getId()) == null) {
            return null;
        }
        
        ArtifactEntity wsdlArtifactEntity 
            = (ArtifactEntity) MetadataManager.getInstance().getArtifactEntity(entity.getId());

        // Interfaces are matched through the cached entity's relationships, which processPortTypes
        // filled in.
        AbstractEntity interfaceEntity = getInterface(portTypeName, wsdlArtifactEntity);
            
        if (interfaceEntity != null) {
            return interfaceEntity;
        }

        // try original entity
        interfaceEntity = getInterface(portTypeName, entity);
        // The given entity may be a different object from the cached one, so its own relationships
        // get a second look.
        if (interfaceEntity != null) {
            return interfaceEntity;
        }

        // otherwise see if there are related WSDLs
        String WSDL_TYPE = getArtifactType(NS_WSDL);
        // Related entities are gathered only when the type matches the WSDL artifact type derived
        // from NS_WSDL.
        ArrayList entityList = new ArrayList();
        List<Relationship> relArray = wsdlArtifactEntity.getRelationships();
        for (Relationship rel : relArray) {
            if( rel.getRelatedTo().getAssetType().equals(WSDL_TYPE)) {
                entityList.add( rel.getRelatedTo() );
            }
        }
        // Recursion goes through the list overload with the shared visited set, so cycles among
        // imports end.
        if (entityList.size() > 0) {
            return findInterface(portTypeName, entityList, visited);
        }
        // Didn't find anything
        return null;
    }
    
    /**
     * Walks the entity's relationships and returns the first interface whose short name and
     * namespace both equal the port type's. For example, {urn:orders}OrderPT matches an interface
     * named OrderPT in namespace urn:orders.
     */
    private static AbstractEntity getInterface(QName portTypeName, ArtifactEntity entity) throws Exception {
        List<Relationship> relArray = entity.getRelationships();
        for (Relationship rel : relArray) {
            if (rel.getRelatedTo().getAssetType().equals(TYPE_INTERFACE)) {
                AbstractEntity interfaceEntity = (AbstractEntity) rel.getRelatedTo();
                if (interfaceEntity.getShortName().equals(portTypeName.getLocalPart())
                    && interfaceEntity.getNamespace().equals(portTypeName.getNamespaceURI()))
                    return interfaceEntity;
            }
        }
        return null;
    }
    
    
    /**
     * Return a String containing elements and their namespaces with any
     * needed filtering (documentation) performed.
     *
     * @param pElement Element with documentation elements as children
     * @return String containing documentation 
     */
    protected String getDescription(org.w3c.dom.Element pElement) {
        // For example, documentation holding only the text Order service returns Order service
        // without a wrapper. Documentation whose first child is p containing Hi returns the p
        // markup wrapped in documentation tags, with a line break before and after Hi.
        String lDescription = "";
        // Get documentation elements
        if (pElement == null || pElement.getFirstChild() == null) {
            // Null or childless elements return an empty string from this check; the rest of the
            // block is not reached.
            if( pElement == null || pElement.getFirstChild() == null )
                return "";
            lDescription = pElement.getFirstChild().getNodeValue();
            if (lDescription != null)
                lDescription = StringUtils.trim(lDescription);
            
            return lDescription;
        }
        
        // Each child node, text or element, is rendered by the Node overload into one accumulating
        // string.
        for (int i=0; i < pElement.getChildNodes().getLength() ; i++) {
            lDescription = getDescription(pElement.getChildNodes().item(i), lDescription);
        }
        
        // Add the documentation wrapper
        if (pElement.getFirstChild().getFirstChild() != null) {
            // Wrapping depends only on the first child: it applies when that child has children of
            // its own, so plain text documentation comes back unwrapped.
            lDescription = "<documentation>\n" 
                + lDescription + "\n</documentation>";
        }
        
        return lDescription;        
    }
    
    /**
     * JDOM counterpart of the DOM overload, used for documentation elements found by reparsing the
     * document. Without child elements it returns the element's trimmed text; otherwise it renders
     * each child element and always wraps the result.
     */
    protected String getDescription(Element pElement) {
        String lDescription = "";
        // Get documentation elements
        if (pElement == null || pElement.getChildren().size() <= 0) {
            // Null returns an empty string; an element with only text falls through to its trimmed
            // text value.
            if( pElement == null )
                return "";
            lDescription = pElement.getValue();
            if (lDescription != null)
                lDescription = StringUtils.trim(lDescription);
            
            return lDescription;
        }
        
        // Only child elements are rendered; text placed directly in the documentation element
        // beside them is not included.
        for (int i=0; i < pElement.getChildren().size() ; i++) {
            if (!(pElement.getChildren().get(i) instanceof Element))
                continue;
            lDescription = getDescription((Element )pElement.getChildren().get(i), lDescription);
        }
        
        // Add the documentation wrapper
        lDescription = "<documentation>\n" + lDescription + "\n</documentation>";
        
        // With child elements present the result always carries the documentation wrapper, unlike
        // the DOM overload.
        return lDescription;        
    }
    
    
    /**
     * Appends one JDOM element to the accumulated markup: opening tag with attributes, child
     * elements recursively, the element's text value, then a closing tag on a new line. For
     * example, p with class n and text Hi, appended to an empty string, gives an opening p tag
     * with class n, then Hi, a line break and the closing p tag.
     */
    protected String getDescription(Element pElement, String pDescription) {
        // Check to see if this is a new element
        if (pDescription.length() > 0) {
            // A line break separates this element from whatever was rendered before it; an empty
            // accumulator gets none.
            pDescription = pDescription + "\n";
        }
        
        // Get the name
        if (pElement.getName() != null) {
            
            // Get the name and create the opening tag
            pDescription = pDescription + "<" + pElement.getName();
            
            // Get the attributes
            for (int i=0; i < pElement.getAttributes().size() ; i++) {
                // Attributes are written in list order with their values in double quotes, with no
                // escaping of quote characters.
                Attribute lAttribute = (Attribute )pElement.getAttributes().get(i);
                
                pDescription = pDescription + " " + lAttribute.getName();
                pDescription = pDescription + "=\"" + lAttribute.getValue() + "\"";
            }
            
            // Close the element
            pDescription = pDescription + ">";
        }
        
        // Get child elements
        if (pElement.getContentSize() > 0) {
            // Content size counts text as well as elements, but only child elements are rendered
            // in this loop; text arrives through getValue below.
            int lLength = pElement.getChildren().size();
            
            for (int i=0; i < lLength ; i++) {
                Element lChildElement 
                        = (Element )pElement.getChildren().get(i);
                pDescription = getDescription(lChildElement, pDescription);
            }
        }
        
        // getValue gives all text content, including text inside descendants.
        if (pElement.getValue() != null) {
            pDescription = pDescription + pElement.getValue();
        }
        
        if (pElement.getName() != null) {
            // The closing tag always starts on a new line.
            pDescription = pDescription + "\n" + "</" + pElement.getName() + ">";
        }
        
        return pDescription;
        
    }
    
    /**
     * DOM counterpart for one node. Text with visible content is appended trimmed, an element is
     * written as an opening tag with attributes, child nodes are rendered recursively, and an
     * element gets a closing tag on a new line.
     */
    protected String getDescription(Node pNode, String pDescription) {
        
        // Check to see if this is a new element
        if (pDescription.length() > 0) {
            // The separator is added before the node is inspected, so a whitespace-only text node
            // still adds a line break.
            pDescription = pDescription + "\n";
        }
        
        // Text counts as content only if something remains after trimming and removing line
        // breaks; whitespace between elements therefore adds no text.
        if (pNode.getNodeValue() != null && replaceStrings(pNode.getNodeValue().trim(), "\n", "").length() > 0) {
            pDescription = pDescription + pNode.getNodeValue().trim();
            
        } else if (pNode.getLocalName() != null) {
            
            // Get the name and create the opening tag
            pDescription = pDescription + "<" + pNode.getLocalName();
            
            // Get the attributes
            for (int i=0; i < pNode.getAttributes().getLength() ; i++) {
                // Attribute names keep any prefix, so xml:lang with value en is written as
                // xml:lang="en", while element names use only the local name.
                Node lAttribute = pNode.getAttributes().item(i);
                
                pDescription = pDescription + " " + lAttribute.getNodeName();
                pDescription = pDescription + "=\"" + lAttribute.getNodeValue() + "\"";
            }
            
            // Close the element
            pDescription = pDescription + ">";
        }
        
        // Get child elements
        if (pNode.hasChildNodes()) {
            // Text nodes have no children, so recursion stops at them; elements render their
            // children in document order.
            int lLength = pNode.getChildNodes().getLength();
            
            for (int i=0; i < lLength ; i++) {
                Node lChildNode = pNode.getChildNodes().item(i);
                pDescription = getDescription(lChildNode, pDescription);
            }
        }
        
        // Text nodes have no local name and get no closing tag.
        if (pNode.getLocalName() != null) {
            pDescription = pDescription + "\n" + "</" + pNode.getLocalName() + ">";
        }
        
        return pDescription;
    }
    
    /*
     * Replace provided string with the substitute value given.
     */
    private static String replaceStrings(String message, String parseOut, String replaceWith) {
        try {
            
            // Each match is replaced, and the next search starts after the inserted replacement so
            // the replacement is never scanned again. For example, a, line break, b, line break
            // with an empty replacement becomes ab.
            int parseindex = message.indexOf(parseOut);
            int oldindex = -1;
            while (parseindex != -1) {
                message = message.substring(0, parseindex) + replaceWith + message.substring(parseindex + parseOut.length());
                oldindex = parseindex;
                parseindex = message.indexOf(parseOut, oldindex + replaceWith.length());
                
                // With an empty replacement, back-to-back matches make the next index equal the
                // previous one, and the loop stops there. Its one use here only tests whether
                // anything is left.
                if (oldindex == parseindex)
                    parseindex = -1;
            }
        } catch (Exception ex) {
            System.out.println("(replaceStrings) Exception caught:\n" + ex.toString());
        }
        
        return message;
    }

    /**
     * The base class chooses the introspector for the file, and its result is returned unchanged,
     * possibly null.
     */
    private Entity processXSDImport(URI fileURI) 
        throws Exception
    {
        MetadataIntrospector introspector = getIntrospector( fileURI );
        return( introspector.introspect( fileURI ) );
    }
    
    /**
     * Scans the port's extension elements in order and stops at the first that yields a non-empty
     * address, recording a transport name with it. When none does, the address comes from the
     * visitor's table by port name. In that case the transport keeps the value from the last
     * element that set it, so a JCA address with empty attributes still reports jca.
     */
    private Pair<String, String> getPortAddress( 
        Port port, 
        WSDLExtensionsVisiter wsdlExtVisitor ) {
                
        List pextensions = port.getExtensibilityElements();
        Iterator it = pextensions.iterator();
        
        // Both parts start unset, so a port without extension elements or a table entry yields a
        // null address and a null transport.
        Pair<String, String> result = new Pair();
        while (it.hasNext()) {
            Object obj = it.next();
            // The transport comes from the URI scheme, so an https location is reported as http.
            if (obj instanceof SOAPAddress) {
                String locationURI = ((SOAPAddress)obj).getLocationURI();
                String  protocol   = getProtocol(locationURI);

                result.setA( locationURI );
                result.setB( protocol );
            } else if (obj instanceof HTTPAddress) {
                result.setA(((HTTPAddress)obj).getLocationURI());
                result.setB("http");
            } else if (obj instanceof UnknownExtensibilityElement) {
                // Address elements not mapped in init arrive here as raw DOM elements and are told
                // apart by namespace and local name.
                org.w3c.dom.Element lEl = ((UnknownExtensibilityElement )obj).getElement();
                String nsURI = lEl.getNamespaceURI();
                String localName = lEl.getLocalName();
                
                // Java addresses use the className attribute as the address.
                if (nsURI.equals(NS_WSDL_JAVA) && localName.equals("address")) {
                    
                    result.setB("java");
                    result.setA(lEl.getAttribute("className"));

                } else if (nsURI.equals(NS_WSDL_SOAP12) && localName.equals("address")) {

                    // SOAP 1.2 addresses are unregistered, so their location is read as a plain
                    // attribute and the transport derived from its scheme as for SOAP 1.1.
                    String locationURI = lEl.getAttribute("location");
                    String protocol = getProtocol(locationURI);
                    
                    result.setA(locationURI);
                    result.setB(protocol);
                    
                } else if (nsURI.equals(NS_WSDL_JCA) || nsURI.equals(NS_PCBPEL_JCA)) {
                    
                    // Other elements in the two JCA namespaces are ignored; only address elements
                    // count.
                    if (localName.equals("address")) {
                        
                        result.setB("jca");
                        
                        // DOM returns an empty string for a missing attribute, so without
                        // adapterInstanceJndi the location attribute is used.
                        if (!StringUtils.isEmpty(lEl.getAttribute("adapterInstanceJndi")) ){
                            result.setA(lEl.getAttribute("adapterInstanceJndi"));
                        } else {
                            result.setA(lEl.getAttribute("location"));
                        }
                            
                    }

                } else if (nsURI.equals(NS_WSDL_JMS) || nsURI.equals(NS_OAS_JMS)) {
                    
                    if (localName.equals("address")) {
                        
                        result.setB("jms");
                        // The JNDI connection factory name stands in as the JMS address.
                        result.setA(lEl.getAttribute("jndiConnectionFactoryName"));

                    }
                    
                } else if (nsURI.equals(NS_WSDL_EJB) && localName.equals("address")) {
                    
                    // EJB addresses, like Java ones, use the className attribute.
                    result.setA(lEl.getAttribute("className"));
                    result.setB("ejb");
                    
                }
                
            }
            
            // A matched element with an empty address does not stop the scan, so a later element
            // can still supply one.
            if (!StringUtils.isEmpty(result.getA()))
                break;

        }
        
        // The fallback table is filled by the visitor from the raw document and is looked up by
        // port name.
        if ( StringUtils.isEmpty(result.getA())) {
            result.setA( wsdlExtVisitor.addressTable.get( port.getName() ) );
        }
        
        
        return result;
    }

    public static String getProtocol( String locationURI )
    {
        if (locationURI.contains(":")) {
            // The limit of 2 keeps everything after the first colon in the second part, so only
            // the scheme is lower-cased and returned.
            String protocol = locationURI.split("\\:", 2)[0].toLowerCase();

            if (protocol.equals("https")) {
                return "http";
            }
            
            return protocol;
        }
        return null;
    }

    /**
     * Turns each partner link extension of either version into a TPartnerLinkType with one role
     * per role-to-port-type entry. Each one is also registered in the manager under
     * {targetNamespace}name with this WSDL's fingerprint. Other extension elements on the
     * definition are ignored.
     */
    private TPartnerLinkType[] processPartnerLinkTypes( Definition df, String wsdlSFID )
        throws Exception
    {
        ArrayList tpList = new ArrayList();
        
        // Only definition-level elements are read; partner link types reach this list through the
        // mappings registered in init.
        List extensions = df.getExtensibilityElements();
        
        Iterator it = extensions.iterator();
        while( it.hasNext() ) {
            Object value = it.next();
            // Each partner link type gets its own element
            TPartnerLinkType plt = TPartnerLinkType.Factory.newInstance();
            
            if (value instanceof WSDLPartnerLink) {
                WSDLPartnerLink pl = (WSDLPartnerLink )value;
                // Create the partner link type element
                plt.setName( pl.getPartnerLinkName() );
                // Create multiple roles for the partner link
                ArrayList roleList = new ArrayList();
                // Role order follows the map's key iteration order; each role holds the port type
                // QName it maps to.
                Map<String, QName> rolePortMap = pl.getRolePortTypeMap();
                Iterator<String> iter = rolePortMap.keySet().iterator();
                while( iter.hasNext() ){
                    String roleName = iter.next();
                    QName portTypeName = rolePortMap.get( roleName );
                    // Create the role 
                    TRole role = TRole.Factory.newInstance();
                    role.setName( roleName );
                    // Create the porttype 
                    TRole.PortType pt = TRole.PortType.Factory.newInstance();
                    pt.setName( portTypeName );
                    // Set the porttype  
                    role.setPortType( pt );
                    roleList.add( role );
                }
                
                // An extension with no roles still produces a partner link type, with an empty
                // role array.
                TRole[] roleArray = (TRole[] )roleList.toArray( new TRole[ roleList.size() ] );
                plt.setRoleArray( roleArray );
                tpList.add(plt);
                // Add the tpLType to the Manager
                QName key = new QName( df.getTargetNamespace(), plt.getName() );
                // Registration maps {targetNamespace}name to the fingerprint. A later partner link
                // type with the same name in the same namespace is registered with the same key.
                MetadataManager.getInstance().mapPtLinkAndWsdl(key, wsdlSFID);
            }
            
            // The older partner link version is handled exactly like the first, through its own
            // role map.
            if (value instanceof WSDLPartnerLink0403) {
                WSDLPartnerLink0403 pl2 = (WSDLPartnerLink0403 )value;
                // Create the partner link type element
                plt.setName( pl2.getPartnerLinkName() );
                // Create multiple roles for the partner link
                ArrayList roleList = new ArrayList();
                Map<String, QName> rolePortMap = pl2.getRolePortTypeMap();
                Iterator<String> iter = rolePortMap.keySet().iterator();
                while( iter.hasNext() ){
                    String roleName = iter.next();
                    QName portTypeName = rolePortMap.get( roleName );
                    // Create the role 
                    TRole role = TRole.Factory.newInstance();
                    role.setName( roleName );
                    // Create the porttype 
                    TRole.PortType pt = TRole.PortType.Factory.newInstance();
                    pt.setName( portTypeName );
                    // Set the porttype  
                    role.setPortType( pt );
                    roleList.add( role );
                }
                
                TRole[] roleArray = (TRole[] )roleList.toArray( new TRole[ roleList.size() ] );
                plt.setRoleArray( roleArray );
                tpList.add(plt);
                // Add the tpLType to the Manager
                QName key = new QName( df.getTargetNamespace(), plt.getName() );
                MetadataManager.getInstance().mapPtLinkAndWsdl(key, wsdlSFID);
            }            
        }
        // Returned in document order; an empty array when the definition has no partner link
        // extensions.
        return( (TPartnerLinkType[] )tpList.toArray( 
            new TPartnerLinkType[tpList.size()] ) );
    }

}
