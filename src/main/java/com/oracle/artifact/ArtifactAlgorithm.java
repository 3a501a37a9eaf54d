package com.oracle.artifact;

import com.oracle.artifact.fingerprint.ArtifactFingerprinter;
import com.oracle.artifact.transformer.ArtifactTransformer;

/**
 * How an artifact is transformed and fingerprinted. All constants share one fingerprint function
 * and the identity transform, so one file has one fingerprint whichever constant it is seen with.
 */
public enum ArtifactAlgorithm {
    DEFAULT, XML, XSD, WSDL;

    public ArtifactFingerprinter newFingerprinter() {
        return new ArtifactFingerprinter();
    }

    public ArtifactTransformer newTransformer() {
        return new ArtifactTransformer();
    }
}
