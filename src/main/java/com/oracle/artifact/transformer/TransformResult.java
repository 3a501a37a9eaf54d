package com.oracle.artifact.transformer;

import javax.xml.namespace.QName;

/**
 * One result of a transform. A non-null discriminator distinguishes the asset name of this
 * result.
 */
public class TransformResult {

    private final byte[] contents;
    private final QName discriminator;

    public TransformResult(byte[] contents, QName discriminator) {
        this.contents = contents;
        this.discriminator = discriminator;
    }

    public byte[] getContents() {
        return contents;
    }

    public QName getDiscriminator() {
        return discriminator;
    }
}
