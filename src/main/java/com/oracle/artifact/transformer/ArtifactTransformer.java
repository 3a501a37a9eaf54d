package com.oracle.artifact.transformer;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Turns artifact contents into the contents to store. This is the identity transform.
 */
public class ArtifactTransformer {

    public List<TransformResult> transform(URI uri, byte[] contents) {
        return Collections.singletonList(new TransformResult(contents, null));
    }
}
