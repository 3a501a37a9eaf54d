package com.oracle.oer.sync.model;

import com.flashline.util.StringUtils;
import com.oracle.artifact.ArtifactAlgorithm;
import com.oracle.bpelModel.TPartnerLinkType;

import java.util.ArrayList;
import java.util.List;

/**
 * Models a harvested artifact identified by a path, with its ArtifactAlgorithm and a list of
 * partner link types. Its name is computed once, in the constructor, from the wrapped namespace
 * and the short form of pathForNaming, and is made valid by namer. setPath and setRelativePath
 * change only their own fields; name and shortPath keep the values derived at construction.
 */
public class ArtifactEntity extends EntityBase implements Entity {

    /**
     * getPartnerLinks returns this list itself, so callers' changes affect the entity.
     */
    protected List<TPartnerLinkType> partnerLinks = new ArrayList<TPartnerLinkType>();  // list of TPartnerLinkType objects.

    protected ArtifactAlgorithm artifactAlgorithm;

    protected String relativePath;

    protected String path; // artifact path

    // The path used to generate the name; defaults to the path.
    private String pathForNaming;

    private String shortPath; // short form of pathForNaming used in the name

    public ArtifactEntity(String assetType, String id, String namespace, String path, String description,
                          String version, ArtifactAlgorithm artifactAlgorithm) throws Exception {
        // Passing null for pathForNaming makes the name derive from path.
        this(assetType, id, namespace, path, description, version, artifactAlgorithm, null);
    }

    public ArtifactEntity(String assetType, String id, String namespace, String path, String description,
                          String version, ArtifactAlgorithm artifactAlgorithm, String pathForNaming)
            throws Exception {

        if (assetType == null) {
            System.out.println("break");
        }
        this.assetType = assetType;
        // Unlike AbstractEntity, which generates a random UUID, the id here is taken from the
        // caller.
        this.id = id;

        this.namespace = namespace;
        this.path = path;
        this.description = description;
        this.version = version;

        this.artifactAlgorithm = artifactAlgorithm;
        this.pathForNaming = pathForNaming;
        // If path is also null, pathForNaming stays null and is still handed to
        // StringUtils.getShortName.
        if (this.pathForNaming == null) {
            this.pathForNaming = path;
        }
        // Name generation runs after all fields are set, because it reads namespace and
        // pathForNaming.
        name = generateName();
    }

    /**
     * Generate a name for this artifact from its wrapped namespace and short path.
     *
     * @return a name for this artifact.
     */
    protected String generateName() throws Exception {
        String artifactNS = getArtifactNamespace();

        // shortPath is stored as a side effect of building the name, so getShortPath returns the
        // same segment used in the name.
        shortPath = StringUtils.getShortName(pathForNaming);

        return namer.makeValid(artifactNS, shortPath);
    }

    private String getArtifactNamespace() {
        return this.wrap(this.namespace);
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getPath() {
        return path;
    }

    public List<TPartnerLinkType> getPartnerLinks() {
        return partnerLinks;
    }

    public void addPartnerLink(TPartnerLinkType partnerLink) {
        partnerLinks.add(partnerLink);
    }

    public ArtifactAlgorithm getArtifactAlgorithm() {
        return artifactAlgorithm;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getShortPath() {
        return shortPath;
    }
}
