/*
 * Introspects an XML Schema into an ArtifactEntity, cached by XSD fingerprint, and links it to
 * entities for the schemas it imports and includes, introspecting those through subIntrospect when
 * they are not cached. introspect loads the bytes and runs XSDExtensionsVisiter before parsing. If
 * parsing fails, it retries with the CDATA text the visitor found, written to a work-directory
 * file. If the resource is missing, it tries the URI with ".XMLSchema" appended. readXSD parses
 * the schema, takes its description and caches the entity before relating it to imports and
 * includes.
 */
package com.oracle.oer.sync.plugin.artifact.xsd;

import com.flashline.util.FileUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.impl.xb.xsdschema.AnnotationDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.DocumentationDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.ImportDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.IncludeDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

public class XSDIntrospector extends MetadataIntrospectorBase {


    public final static String NS_XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Overwritten on every introspect call and read in its failure paths, so it holds only the
     * latest document's results.
     */
    XSDExtensionsVisiter xsdVisitor = null;

    private MetadataLogger logger =
        MetadataManager.getLogger(XSDIntrospector.class);

    public XSDIntrospector(MetadataIntrospectionConfig config) throws Exception {
        super(config);
    }

    @Override
    public Entity introspect(URI xsdURI) throws Exception {

        logger.debug("Introspecting Schema URI: " + xsdURI);
        xsdURI = FileUtils.normalize(xsdURI);

        try {

            // A FileNotFoundException raised anywhere in this try block leads to the ".XMLSchema"
            // retry below.
            byte[] artifactContents =
            MetadataManager.getInstance().loadBytesFromURI(xsdURI);

            xsdVisitor = new XSDExtensionsVisiter(artifactContents);

            try {
                return readXSD(xsdURI, null);
            }
            catch (Exception e) {

                // Fallback for a schema carried as CDATA inside another XML document. The text is
                // written to a file named by the current time, while the entity is still
                // fingerprinted and recorded under the original URI.
                if (xsdVisitor.xsdText != null) {
                    File file =
                        new File(MetadataManager.getInstance().getWorkDir(),
                                 "xsd_" + System.currentTimeMillis() + ".xsd");

                    FileOutputStream out = new FileOutputStream(file);
                    // Encoded as UTF-8, the encoding a parser assumes when the text declares none.
                    out.write(xsdVisitor.xsdText.getBytes("UTF-8"));
                    out.close();
                    MetadataManager.getInstance().markFileDirForDeletion(file);

                    return readXSD(xsdURI, file);
                }
                else {
                    handleException(e);
                }
            }
        }
        catch (FileNotFoundException ex) {

            try {
                // Example: file:/s/order.xsd becomes file:/s/order.xsd.XMLSchema.
                URI newURI = new URI(xsdURI.toString() + ".XMLSchema");

                byte[] artifactContents =
                MetadataManager.getInstance().loadBytesFromURI(newURI);

                xsdVisitor = new XSDExtensionsVisiter(artifactContents);

                // The suffixed document is used only through its CDATA text. Without CDATA, null
                // is returned and handleException is not called.
                if (xsdVisitor.xsdText != null) {

                    File file =
                        new File(MetadataManager.getInstance().getWorkDir(),
                                 "xsd_" + System.currentTimeMillis() + ".xsd");

                    FileOutputStream out = new FileOutputStream(file);
                    out.write(xsdVisitor.xsdText.getBytes("UTF-8"));
                    out.close();
                    MetadataManager.getInstance().markFileDirForDeletion(file);

                    // On this path the fingerprint and the recorded URI come from the suffixed
                    // URI.
                    return readXSD(newURI, file);
                }
                else
                {
                    return null;
                }
            } catch (Exception e) {

                handleException(ex);
            }

        } catch (Exception ex) {
            handleException(ex);
        }

        return null;
    }

    private ArtifactEntity readXSD(URI xsdURI, File xsdFile) throws Exception {

        URI basePath = null;
        ArtifactEntity xsdEntity = null;
        MetadataManager metadataManager = MetadataManager.getInstance();

        String xsdSFID = null;

        try {

            // A fingerprint failure is passed to handleException. If that returns, xsdSFID stays
            // null and the check below throws.
            xsdSFID = metadataManager.getFingerPrint(xsdURI, ArtifactAlgorithm.XSD);

        }catch (Exception ex) {
            handleException(ex);
        }

        if (null == xsdSFID) {
            String errMsg =
                "Failed to get fingerprint for artifact with URI: [" + xsdURI + "]";
            logger.error(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }


        // A cached entity is returned before any parsing.
        xsdEntity =    (ArtifactEntity) metadataManager.getArtifactEntity(xsdSFID);

        if (null != xsdEntity) {

            logger.debug("Using existing XSDArtifactEntity for URI: [" +
                        xsdURI + "] SFID: [" + xsdSFID + "] EntityID: [" +
                        xsdEntity.getId() + "] Path: [" + xsdEntity.getPath() +
                        "].");
            return xsdEntity;
        }

        logger.debug("Creating a new XSDArtifactEntity for URI: [" + xsdURI +
                    "].");

        SchemaDocument schemaDoc = null;


        // The scheme comparison ignores case, so FILE: and file: both take the local-file branch.
        if (xsdURI.getScheme().toUpperCase().equals(MetadataIntrospectionConfig.URI_SCHEME_FILE.toUpperCase())) {
            // Parsing from file...
            logger.debug("Parsing XSD from File URI: [" + xsdURI + "]");

            File schemaFile = new File(xsdURI);

            // The file at xsdURI must exist even when an extracted xsdFile will be parsed instead.
            if (!schemaFile.exists()) {
                String errMsg =
                    "No schema file found with specified URI: [" + xsdURI +
                    "] Cannot proceed...";
                logger.error(errMsg);
                throw new MetadataIntrospectionException(errMsg);
            } else {
                // The base path is the schema's parent directory as a URI; in this method it is
                // only logged.
                basePath = new File(schemaFile.getParent()).toURI();
                logger.debug("Base path - " + basePath);
                logger.debug("XSD absolute path - " +
                      schemaFile.getAbsolutePath());

                // Prefer the extracted schema text file when one was given.
                if (xsdFile !=null){

                    schemaDoc = SchemaDocument.Factory.parse(xsdFile);
                }
                else{

                     schemaDoc = SchemaDocument.Factory.parse(schemaFile);
                }

                logger.debug("Created SchemaDocument using File - URI: " +
                            xsdURI);
            }
        } else {

            // Non-file URIs are parsed through a URL, or from the extracted schema text file when
            // one was given. A missing resource surfaces as a parse exception.
            basePath = FileUtils.getBaseURI(xsdURI);

            logger.debug("Parsing XSD from HTTP URI: [" + xsdURI + "]");

            schemaDoc = xsdFile != null ? SchemaDocument.Factory.parse(xsdFile) :
                    SchemaDocument.Factory.parse(FileUtils.convertURL(xsdURI.toURL()));

            logger.debug("Created SchemaDocument using URL: " + xsdURI.toURL());
        }

        SchemaDocument.Schema schema = schemaDoc.getSchema();
        String description = null;
        AnnotationDocument.Annotation[] annArr =
            schema.getAnnotationArray();
        // The description is the full text of the first documentation element in the first
        // top-level annotation. Any other annotations or documentation elements are ignored, and
        // with none the description stays null.
        if (annArr != null && annArr.length > 0) {
            DocumentationDocument.Documentation[] docs =
                annArr[0].getDocumentationArray();
            if (docs != null && docs.length > 0) {
                XmlCursor cursor = docs[0].newCursor();
                String value =
                    cursor.getTextValue();
                // The cursor is disposed once its text has been read.
                cursor.dispose();
                description = value;
            }

        }
        xsdEntity =
                new ArtifactEntity(getArtifactType(), xsdSFID, schema.getTargetNamespace(),
                                        xsdURI.toString(), description, null,
                                        ArtifactAlgorithm.XSD);

        // Caching before imports and includes are processed means a schema that refers back to
        // this one finds it through getArtifactEntity instead of being introspected again.
        metadataManager.putArtifactEntity(xsdSFID, xsdEntity);

        // Re-read so the loops below add manifest entries and relationships to the instance held
        // in the cache.
        xsdEntity = (ArtifactEntity) metadataManager.getArtifactEntity(xsdSFID);

        // Process imports...

        ImportDocument.Import[] schImports = schema.getImportArray();

        // Imports without a schemaLocation are skipped; only located schemas become entities.
        for (int i = 0; i < schImports.length; i++) {

            ImportDocument.Import schImport = schImports[i];
            logger.debug("Processing Import - ID: [" + schImport.getId() +
                        "] Namespace: [" + schImport.getNamespace() +
                        "] SchemaLocation: [" + schImport.getSchemaLocation() +
                        "]");

            String loc = schImport.getSchemaLocation();
            URI importURI = null;
            String importFileName = null;

            if (loc != null) {
                // The location is resolved against this schema's URI, then normalized the same way
                // introspect normalizes its input, so the fingerprint is taken from the same form.
                importURI = resolveURI(loc, xsdURI);

                try {
                    importURI = FileUtils.normalize(importURI);

                    String importFp =
                        metadataManager.getFingerPrint(importURI,ArtifactAlgorithm.XSD);

                    // A location with the same fingerprint as this schema refers to itself and is
                    // only logged.
                    if (!xsdSFID.equals(importFp)) {

                        // A schema already cached is linked directly. Otherwise subIntrospect is
                        // called, and a null result adds no link.
                        ArtifactEntity importEntity = (ArtifactEntity) metadataManager.getArtifactEntity(importFp);
                        if (null == importEntity) {
                            importEntity =   (ArtifactEntity)    subIntrospect(importURI.toString());
                        }

                        if (null != importEntity) {

                            // The manifest entry records both the resolved URI and the literal
                            // schemaLocation.
                            xsdEntity.addManifestEntry(importEntity,  xsdURI.toString(), importURI, loc);
                            xsdEntity.addRelationship(importEntity, REL_ARTIFACT_TO_ARTIFACT, true);
                        }
                    } else {
                        logger.warn("Found circular dependency. Ignoring import for file: [" +
                                    importFileName + "] Import Info - Namespace: [" +
                                    schImport.getNamespace() +
                                    "] SchemaLocation: [" +
                                    schImport.getSchemaLocation() + "]");
                    }
                } catch (Exception ex) {
                    // A failing import goes to handleException. If that returns, the loop moves on
                    // to the next import.
                    handleException(ex);
                }
            }
        }

        // Process includes...

        IncludeDocument.Include[] schIncludes = schema.getIncludeArray();

        for (int i = 0; i < schIncludes.length; i++) {
            IncludeDocument.Include schInclude = schIncludes[i];
            logger.debug("Processing Include - ID: [" + schInclude.getId() +
                        "] SchemaLocation: [" + schInclude.getSchemaLocation() +
                        "]");

            // Includes follow the same steps as imports, with one difference at setRelativePath
            // below.
            String loc = schInclude.getSchemaLocation();
            String includeFileName = null;
            URI includeURI = null;

            if (loc != null) {
                includeURI =
                        resolveURI(loc, xsdURI);

                try {
                    includeURI = FileUtils.normalize(includeURI);

                    String includeFp =
                        metadataManager.getFingerPrint(includeURI,
                                                                        ArtifactAlgorithm.XSD);

                    if (!xsdSFID.equals(includeFp)) {

                        ArtifactEntity includeEntity = (ArtifactEntity) metadataManager.getArtifactEntity(includeFp);

                        if (null == includeEntity) {
                            includeEntity =
                                    (ArtifactEntity) this.subIntrospect(includeURI.toString());
                        }

                        if (null != includeEntity) {
                            // Only included entities record the literal schemaLocation as their
                            // relative path.
                            includeEntity.setRelativePath(loc);
                            xsdEntity.addManifestEntry(includeEntity,  xsdURI.toString(), includeURI, loc);
                            xsdEntity.addRelationship(includeEntity,
                                                      REL_ARTIFACT_TO_ARTIFACT,
                                                      true);
                        }
                    } else {
                        logger.warn("Found circular dependency. Ignoring include for file: [" +
                                    includeFileName + "]" +
                                    " Include Info - SchemaLocation: [" +
                                    schInclude.getSchemaLocation() + "]");
                    }
                } catch (Exception ex) {
                    handleException(ex);
                }
            }
        }

        // Stored again after the manifest entries and relationships have been added.
        metadataManager.putArtifactEntity(xsdSFID, xsdEntity);
        logger.debug("Added XSDArtifactEntity for URI: [" + xsdURI +
                    "] SFID: [" + xsdSFID + "] EntityID: [" +
                    xsdEntity.getId() + "] Path: [" + xsdEntity.getPath() +
                    "] to MetadataManager.");


        return xsdEntity;
    }
}
