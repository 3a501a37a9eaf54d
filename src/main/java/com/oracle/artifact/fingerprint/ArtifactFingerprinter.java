package com.oracle.artifact.fingerprint;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the fingerprint (SFID) of artifact contents.
 */
public class ArtifactFingerprinter {

    /**
     * Returns the lower-case hex SHA-256 of the contents. The URI is not used.
     */
    public String getFingerprint(URI uri, byte[] contents) throws NoSuchAlgorithmException {
        StringBuilder b = new StringBuilder();
        for (byte octet : MessageDigest.getInstance("SHA-256").digest(contents)) {
            b.append(String.format("%02x", octet));
        }
        return b.toString();
    }
}
