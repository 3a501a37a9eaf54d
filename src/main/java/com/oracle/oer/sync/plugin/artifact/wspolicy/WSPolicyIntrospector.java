/*
 * Turns a WS-Policy document URI into an ArtifactEntity that the MetadataManager caches under the
 * document's XML fingerprint. introspect normalizes the URI, records it in introspectURI and calls
 * process. If the fingerprint is already cached, process returns that entity. Otherwise it parses
 * the document, reads its target namespace and an optional OWSM description key, and builds the
 * entity. It then relates the entity to each external reference found by PolicyReferenceVisitor
 * and stores it. Failures go to handleException.
 */
package com.oracle.oer.sync.plugin.artifact.wspolicy;

import com.bea.aler.util.xml.JDOMUtil;
import com.flashline.util.FileUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.ArtifactEntity;
import com.oracle.oer.sync.model.Entity;

import java.io.InputStream;
import java.net.URI;
import java.util.ResourceBundle;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class WSPolicyIntrospector extends MetadataIntrospectorBase {


    /**
     * Relationship types are resolved once, at class load, from configured keys. processPolicies
     * uses the artifact variant for every external reference.
     */
    public static String REL_POLICY_TO_ASSET =
            lookupRelType("policy.nonartifact");
    public static String REL_POLICY_TO_ARTIFACT =
            lookupRelType("policy.artifact");

    /**
     * Namespace of the wsp: elements and attributes; PolicyReferenceVisitor matches against it.
     */
    public final static String NS_WSPOLICY =
            "http://schemas.xmlsoap.org/ws/2004/09/policy";

    /**
     * Namespace of the description attribute on the policy root element.
     */
    private final static String NS_ORAWSP =
            "http://schemas.oracle.com/ws/2006/01/policy";

    private MetadataLogger logger = MetadataManager.getLogger(WSPolicyIntrospector.class);

    public WSPolicyIntrospector(MetadataIntrospectionConfig config) throws Exception {
        super(config);
    }

    @Override
    public Entity introspect(URI uri) throws Exception {
            logger.debug("Introspecting WSPolicy URI: " + uri);
            try {
                uri = FileUtils.normalize(uri);
                // The inherited field receives the normalized form, not the caller's URI.
                introspectURI = uri;
                return process(uri);
            } catch (Exception ex) {
                // If handleException returns normally, control falls through and null is returned.
                handleException(ex);
            }
        return null;
    }

    private ArtifactEntity process(URI uri) throws Exception {

        ArtifactEntity artifactEntity = null;
        MetadataManager metadataManager = MetadataManager.getInstance();
        // The XML fingerprint serves as both the lookup key and the storage key, so a document
        // already cached is returned without being parsed.
        String sfid =
                metadataManager.getFingerPrint(uri, ArtifactAlgorithm.XML);

        // Without a fingerprint the entity cannot be cached, so the method throws instead of
        // building one.
        if (null == sfid) {
            String errMsg =
                "Failed to get fingerprint for artifact with URI: [" + uri + "]";
            logger.error(errMsg);
            throw new MetadataIntrospectionException(errMsg);
        }


        artifactEntity = (ArtifactEntity) metadataManager.getArtifactEntity(sfid);

        if (null != artifactEntity) {

            logger.debug("Using existing WSPolicyArtifactEntity for URI: [" +
                        uri + "] SFID: [" + sfid +
                        "] EntityID: [" + artifactEntity.getId() +
                        "] Path: [" + artifactEntity.getPath() + "].");
            return artifactEntity;
        }

        logger.debug("Creating a new WSPolicyArtifactEntity for URI: [" +
                uri + "].");

        InputStream urlStream =
            FileUtils.openStream(FileUtils.convertURL(uri.toURL()));
        Document doc = JDOMUtil.createDocument(urlStream);
        Element root = doc.getRootElement();

        // TargetNamespace is read as an unqualified attribute. If it is absent, the entity's
        // namespace is null.
        String tns = root.getAttributeValue("TargetNamespace");
        String description = null;

        // This attribute holds a key, not text. The key is looked up in the OWSM policy
        // description resource bundle.
        String descriptionKey = root.getAttributeValue("description",
                                                      Namespace.getNamespace(NS_ORAWSP));
        if ( descriptionKey != null) {
            // A missing bundle or key is logged as a warning and leaves description null, so the
            // entity is still created.
            try {
                ResourceBundle bundle = ResourceBundle.getBundle("oracle.wsm.resources.policydescription.PolicyDescriptionBundle");
                description = bundle.getString(descriptionKey);
            }
            catch (Exception e) {
                logger.warn("Unable to read OWSM policy description", e);
            }
        }

        artifactEntity =
            new ArtifactEntity(getArtifactType(), sfid, tns, uri.toString(),
                                    description, null, ArtifactAlgorithm.XML);

        // Each external reference is related to the entity before the entity is put into the
        // cache.
        processPolicies(artifactEntity, doc);

        metadataManager.putArtifactEntity(sfid, artifactEntity);
        logger.debug("Added WSPolicyArtifactEntity for URI: [" + uri +
                    "] SFID: [" + sfid + "] EntityID: [" +
                    artifactEntity.getId() + "] Path: [" +
                    artifactEntity.getPath() + "] to MetadataManager.");

        return artifactEntity;
    }

    private void processPolicies(ArtifactEntity artifactEntity, Document doc) throws Exception {

        PolicyReferenceVisitor visitor = new PolicyReferenceVisitor(doc);

        for (String policyURI : visitor.getPolicyReferenceURIs()) {
            super.relateSubArtifact(artifactEntity, policyURI, REL_POLICY_TO_ARTIFACT);
        }
    }
    
}
