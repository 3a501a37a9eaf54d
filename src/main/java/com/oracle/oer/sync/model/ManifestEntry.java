/*
 * Holds one child artifact entry of a parent's manifest: the child's sfid, path, name and absolute
 * path. All four are set in the constructor and have no setters.
 */
package com.oracle.oer.sync.model;

public class ManifestEntry {

    private String childSFID; // the sfid of the child artifact
    private String childPath;
    private String childName;
    private String absolutePath;

    public ManifestEntry(String childSFID, String childPath, String childName, String absolutePath) {
        this.childSFID = childSFID;
        this.childPath = childPath;
        this.childName = childName;
        this.absolutePath = absolutePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getChildName() {
        return childName;
    }

    public String getChildPath() {
        return childPath;
    }

    public String getChildSFID() {
        return childSFID;
    }

    /**
     * Only the class name, child name and child path are printed; the sfid and absolute path are
     * left out.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append(" childName=" + childName);
        builder.append(" childPath=" + childPath);
        return builder.toString();
    }
}
