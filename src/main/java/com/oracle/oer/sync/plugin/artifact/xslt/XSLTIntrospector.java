/*
 * Builds a metadata entity for an XSLT stylesheet, reusing a cached one when the stylesheet's
 * fingerprint is already known. introspect normalizes the URI and hands it to
 * processOracleExtensions, which fingerprints and parses the file and reads any oracle-xsl-mapper
 * processing instructions ahead of the root element through OracleExtensionsVisitor. The source
 * and target types found there decide whether an XSD or WSDL is introspected and linked as a
 * manifest entry and relationship. ImportIncludeVisitor then gathers xsl:include and xsl:import
 * hrefs, each related as a sub-artifact. The finished entity is stored in the MetadataManager
 * under its fingerprint, so a later call for the same content returns it.
 */
package com.oracle.oer.sync.plugin.artifact.xslt;

import com.bea.aler.util.xml.JDOMUtil;
import com.bea.aler.util.xml.JDOMVisitor;
import com.flashline.util.FileUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataIntrospector;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.ProcessingInstruction;

public class XSLTIntrospector extends MetadataIntrospectorBase {

  /**
   * Include and import elements are recognized by this namespace URI rather than by prefix, so a
   * stylesheet may bind the XSLT namespace to any prefix.
   */
  public static final String NS_XSLT =
    "http://www.w3.org/1999/XSL/Transform";

  private MetadataLogger logger = MetadataManager.getLogger(XSLTIntrospector.class);

  /**
   * Construct an instance of this type.
   *
   * @param config Metadata Introspection Config
   */
  public XSLTIntrospector(MetadataIntrospectionConfig config)
    throws Exception {
    super(config);
  }

  /**
   * Instrospect the target URI and generate metadata.
   *
   * @param xsltURI URI of the artifact to introspect.
   *
   * @return Entity generated from the target URI, or null
   *         if introspection failed.
   */
  @Override
  public Entity introspect(URI xsltURI) throws Exception {

    // The URI is logged as received, before normalization.
    logger.debug("Introspecting XSLT Schema URI: " + xsltURI);

    try {
      // Stored in the inherited introspectURI field before any other work, so the normalized form
      // is what gets fingerprinted, parsed and recorded as the entity path.
      introspectURI = FileUtils.normalize(xsltURI);


      return processOracleExtensions(introspectURI);
    }
    catch (Exception ex) {
      // Any failure from fingerprinting, parsing or dependent introspection lands here; if
      // handleException returns normally, the method falls through and returns null.
      handleException(ex);
    }

    return (null);
  }

    /**
     * Returns the cached entity when the fingerprint is known; otherwise it parses the stylesheet,
     * links its mapper schemas and imported stylesheets, caches the new entity and returns it.
     */
    private ArtifactEntity processOracleExtensions(URI xsltURI) throws Exception{
      ArtifactEntity xsltArtifactEntity = null;
      MetadataManager metadataManager =
        MetadataManager.getInstance();

      // Get the fingerprint that uniquely identifies the Artifact
      String xsltSFID =
        metadataManager.getFingerPrint(xsltURI,
                                       ArtifactAlgorithm.XML);

      // Without a fingerprint there is no cache key, so the method stops here and introspect
      // routes the exception to handleException.
      if (xsltSFID == null) {

        String errMsg =
          "Failed to get fingerprint for artifact with " +
          "URI: [" + xsltURI + "]";
        logger.error(errMsg);
        throw new MetadataIntrospectionException(errMsg);

      }

      // Has this Artifact been processed previously?
      xsltArtifactEntity =
          (ArtifactEntity)(metadataManager.getArtifactEntity(xsltSFID));

      // A cache hit returns at once, without reparsing or relinking, so every caller sharing this
      // content gets the same entity object.
      if (xsltArtifactEntity != null) {

        logger.debug(
          "Using existing XSLTArtifactEntity for URI: [" +
          xsltURI+ "] SFID: [" + xsltSFID + "] " +
          "EntityID: [" + xsltArtifactEntity.getId() +
          "] Path: [" + xsltArtifactEntity.getPath() + "].");

        return (xsltArtifactEntity);
      }
      logger.debug(
          "Creating a new XSLTArtifactEntity for URI: [" +
          xsltURI + "].");

      // Parse the XSL document
      InputStream xsltInputStream =
        FileUtils.openStream(
          FileUtils.convertURL(xsltURI.toURL()));

      Document xslDocument =
        JDOMUtil.createDocument(xsltInputStream);

      // The whole document is held in memory by this point, so the stream is no longer needed.
      xsltInputStream.close();

      OracleExtensionsVisitor oracleExtVisitor =
          new OracleExtensionsVisitor();
      // getContent returns the document's top-level nodes in order, including processing
      // instructions and comments ahead of the root element.
      List contents = xslDocument.getContent();

      //Look for the processing instruction if one exists
      for (Iterator iter = contents.iterator(); iter.hasNext();) {
          Object e = iter.next();
          // Reaching the root element ends the scan, so only processing instructions in the prolog
          // are read.
          if (e instanceof Element)
              break;
          if (e instanceof ProcessingInstruction) {
              ProcessingInstruction pi = (ProcessingInstruction)e;
              logger.debug(pi.getTarget());

              if  (pi.getTarget().equals("oracle-xsl-mapper")) {
                  logger.debug("Processing Oracle PM Extensions");
                  // Processing instruction data is bare markup that may hold several sibling
                  // elements, such as a source element followed by a target element; wrapping it
                  // in one root element makes it a well-formed document.
                  String wrappedValue = "<root>" + pi.getValue() + "</root>";
                  logger.debug(wrappedValue);
                  // The bytes are encoded as UTF-8 and parsed by the same JDOMUtil call used for
                  // the stylesheet itself.
                  Document piDoc =  JDOMUtil.createDocument(new ByteArrayInputStream(wrappedValue.getBytes("UTF-8")));
                  Element rootElement = piDoc.getRootElement();
                  // One visitor serves all matching instructions, so when several are present a
                  // value read later overwrites the earlier one.
                  oracleExtVisitor.visit(rootElement);                 
              }
          }
      }
      
      // The namespace comes from the source rootElement in the mapper data and stays null when
      // none was seen.
      xsltArtifactEntity =
          new ArtifactEntity(getArtifactType(),
                             xsltSFID,
                             oracleExtVisitor.getSourceNamespace(),
                             xsltURI.toString(),
                             null,
                             null,
                             ArtifactAlgorithm.XML);
      
      // The type comparison ignores case, so XSD and xsd both match. A location that is not a URL
      // is joined with a slash onto FileUtils.getBaseURI of the stylesheet; if that base is
      // file:/maps and the location is in.xsd, the result is file:/maps/in.xsd.
      if ((oracleExtVisitor.getSourceType()  != null) && (oracleExtVisitor.getSourceType().equalsIgnoreCase("XSD"))) {
          URI xsdURI = null;
          if (FileUtils.isURL(oracleExtVisitor.getSourceSchemaLocation())) {
              xsdURI = new URI(oracleExtVisitor.getSourceSchemaLocation());
          }else {
               String xsdFileName =  FileUtils.getBaseURI(xsltURI) + "/" + oracleExtVisitor.getSourceSchemaLocation();               
               xsdURI = new URI(xsdFileName);
          }

          logger.debug("Derived XSD URI: " + xsdURI);

          // The framework picks the introspector for the derived URI, so the schema gets its own
          // entity and can be fingerprinted and cached on its own.
          MetadataIntrospector introspector =
              getIntrospector(xsdURI);
          
          ArtifactEntity xsdEntity =
              (ArtifactEntity) introspector.introspect(xsdURI);

          // A schema that yields no entity is only logged, and the stylesheet entity is still
          // built and cached.
          if (xsdEntity != null) {
              
              // The manifest entry keeps both the resolved URI and the location exactly as the
              // mapper data wrote it.
              xsltArtifactEntity.addManifestEntry(xsdEntity,
                                                  xsltURI.toString(),
                                                  xsdURI,
                                                  oracleExtVisitor.getSourceSchemaLocation());
             
              xsltArtifactEntity.addRelationship(xsdEntity,
                                                 REL_ARTIFACT_TO_ARTIFACT,
                                                 true);              
          } else {
              logger.warn(
                  "No entity was generated for artifact with URI: [" +
                  xsdURI + "].");
          }
      }
      
      // A source type cannot equal both XSD and WSDL, so at most one of the two source branches
      // runs, and the same holds for the two target branches below.
      if ((oracleExtVisitor.getSourceType()  != null) && (oracleExtVisitor.getSourceType().equalsIgnoreCase("wsdl"))) {
          URI wsdlURI = null;
          if (FileUtils.isURL(oracleExtVisitor.getSourceSchemaLocation())) {
              wsdlURI = new URI(oracleExtVisitor.getSourceSchemaLocation());
          }else {
               String wsdlFileName =  FileUtils.getBaseURI(xsltURI) + "/" + oracleExtVisitor.getSourceSchemaLocation();               
               wsdlURI = new URI(wsdlFileName);
          }

          logger.debug("Derived XSD URI: " + wsdlURI);

          MetadataIntrospector introspector =
              getIntrospector(wsdlURI);
          
          ArtifactEntity wsdlEntity =
              (ArtifactEntity) introspector.introspect(wsdlURI);

          if (wsdlEntity != null) {
              
              xsltArtifactEntity.addManifestEntry(wsdlEntity,
                                                  xsltURI.toString(),
                                                  wsdlURI,
                                                  oracleExtVisitor.getSourceSchemaLocation());
             
              xsltArtifactEntity.addRelationship(wsdlEntity,
                                                 REL_ARTIFACT_TO_ARTIFACT,
                                                 true);              
          } else {
              logger.warn(
                  "No entity was generated for artifact with URI: [" +
                  wsdlURI + "].");
          }
      }      
               
      // Target branches repeat the source logic but read the target type and target schema
      // location.
      if ((oracleExtVisitor.getTargetType()  != null) && (oracleExtVisitor.getTargetType().equalsIgnoreCase("XSD"))) {
          URI xsdURI = null;
          if (FileUtils.isURL(oracleExtVisitor.getTargetSchemaLocation())) {
              xsdURI = new URI(oracleExtVisitor.getTargetSchemaLocation());
          }else {
               String xsdFileName =  FileUtils.getBaseURI(xsltURI) + "/" + oracleExtVisitor.getTargetSchemaLocation();               
               xsdURI = new URI(xsdFileName);
          }

          logger.debug("Derived XSD URI: " + xsdURI);

          MetadataIntrospector introspector =
              getIntrospector(xsdURI);
          
          ArtifactEntity xsdEntity =
              (ArtifactEntity) introspector.introspect(xsdURI);

          if (xsdEntity != null) {
              
              xsltArtifactEntity.addManifestEntry(xsdEntity,
                                                  xsltURI.toString(),
                                                  xsdURI,
                                                  oracleExtVisitor.getTargetSchemaLocation());
             
              xsltArtifactEntity.addRelationship(xsdEntity,
                                                 REL_ARTIFACT_TO_ARTIFACT,
                                                 true);              
          } else {
              logger.warn(
                  "No entity was generated for artifact with URI: [" +
                  xsdURI + "].");
          }
      }
       // WSDL target schemas are resolved against the same base as the other branches and linked
       // the same way.
       if ((oracleExtVisitor.getTargetType()  != null) && (oracleExtVisitor.getTargetType().equalsIgnoreCase("wsdl"))) {
          URI wsdlURI = null;
          if (FileUtils.isURL(oracleExtVisitor.getTargetSchemaLocation())) {
              wsdlURI = new URI(oracleExtVisitor.getTargetSchemaLocation());
          }else {
               String wsdlFileName =  FileUtils.getBaseURI(xsltURI) + "/" + oracleExtVisitor.getTargetSchemaLocation();               
               wsdlURI = new URI(wsdlFileName);
          }

          logger.debug("Derived XSD URI: " + wsdlURI);

          MetadataIntrospector introspector =
              getIntrospector(wsdlURI);
          
          ArtifactEntity wsdlEntity =
              (ArtifactEntity) introspector.introspect(wsdlURI);

          if (wsdlEntity != null) {
              
              xsltArtifactEntity.addManifestEntry(wsdlEntity,
                                                  xsltURI.toString(),
                                                  wsdlURI,
                                                  oracleExtVisitor.getTargetSchemaLocation());
             
              xsltArtifactEntity.addRelationship(wsdlEntity,
                                                 REL_ARTIFACT_TO_ARTIFACT,
                                                 true);              
          } else {
              logger.warn(
                  "No entity was generated for artifact with URI: [" +
                  wsdlURI + "].");
          }
      }      
          
      
      
      // This walk covers the whole stylesheet tree, unlike the prolog-only scan for processing
      // instructions.
      ImportIncludeVisitor visitor = new ImportIncludeVisitor();

      visitor.visit(xslDocument.getRootElement());
      // The set holds each distinct href once, so a stylesheet that both includes and imports the
      // same file relates it only once; each href is passed as written.
      for (String importURI : visitor.imports) {
          relateSubArtifact(xsltArtifactEntity, importURI); 
      }

      // The entity is cached only after its schemas and sub-artifacts have been processed, so the
      // cache never holds a partly linked entity.
      metadataManager.putArtifactEntity(xsltSFID, xsltArtifactEntity);
      logger.debug(
              "Added XSLTArtifactEntity for URI: [" +
              xsltURI + "] SFID: [" + xsltSFID + "] " +
              "EntityID: [" + xsltArtifactEntity.getId() +
              "] Path: [" + xsltArtifactEntity.getPath() + "] to " +
              "MetadataManager.");
      
      return(xsltArtifactEntity);
    }

    /**
     * Collects the href of every XSLT include and import element into an unordered set, treating
     * both kinds the same.
     */
    static class ImportIncludeVisitor extends JDOMVisitor {
      Collection<String> imports = new HashSet<String>();

      @Override
      public boolean visitElement(Element e) {
          if (e.getName().equals("include") &&  NS_XSLT.equals(e.getNamespaceURI())) {
            imports.add(e.getAttributeValue("href"));
          } else if (e.getName().equals("import") &&  NS_XSLT.equals(e.getNamespaceURI())) {
              imports.add(e.getAttributeValue("href"));
          }
        return true;
      }
  }

  /**
   * Reads mapper metadata from the wrapped processing instruction data, matching elements by local
   * name whatever their namespace and keeping the last value seen for each field.
   */
  static class OracleExtensionsVisitor extends JDOMVisitor {

      private MetadataLogger logger = MetadataManager.getLogger(OracleExtensionsVisitor.class);
      String sourceType;
      String sourceSchemaLocation;
      String targetType;
      String targetSchemaLocation;
      String sourceNamespace;
      String targetNamespace;
       
      @Override
      public boolean visitElement(Element e) {

          // The type attribute, such as XSD or WSDL, later selects which introspection branch runs
          // for the source side.
          if (e.getName().equals("source")) {
              logger.debug("Got source");
              Attribute a = e.getAttribute("type");
              String att = a.getValue();
              sourceType = att;
              logger.debug("Got type = " + att);
          }

          if (e.getName().equals("target")) {
               logger.debug("Got target");
               Attribute a = e.getAttribute("type");
               String att = a.getValue();
               targetType = att;
               logger.debug("Got type = " + att);
            
          }

          // A schema element under an element named source sets the source location; under any
          // other parent, including target, it sets the target location.
          if (e.getName().equals("schema")) {
               logger.debug("Got target");
               Attribute a = e.getAttribute("location");
               String att = a.getValue();
               Element parent = (Element) e.getParent();
               
               if (parent.getName().equals("source"))
                   sourceSchemaLocation = att;
               else
                   targetSchemaLocation = att;
            
          }
          
          // A rootElement element is assigned by its parent in the same way as schema, with source
          // against every other parent name.
          if (e.getName().equals("rootElement")) {
               logger.debug("Got rootElement");
               Attribute a = e.getAttribute("namespace");
               String att = a.getValue();
               Element parent = (Element) e.getParent();
               
               if (parent.getName().equals("source"))
                   sourceNamespace = att;
               else
                   targetNamespace = att;
            
          }
          

          return true;
      }

      /**
       * Each getter returns null until the matching element has been visited.
       */
      String getSourceType() {
          return sourceType;
      }

      String getTargetType() {
          return targetType;
      }

      String getSourceSchemaLocation() {
          return sourceSchemaLocation;
      }

      String getTargetSchemaLocation() {
          return targetSchemaLocation;
      }

      String getSourceNamespace() {
          return sourceNamespace;
      }

      String getTargetNamespace() {
          return targetNamespace;
      }

      
  }
  
}
