/*
 * Maps an annotated document to its URN, usable as a Guava Function.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.google.common.base.Function;

public class UrnFunction implements Function<AnnotatedPluginDocument, URN> {
    /**
     * Holds no state, so this one shared instance can serve every caller.
     */
    public static final UrnFunction INSTANCE = new UrnFunction();

    public URN getUrn(AnnotatedPluginDocument annotatedPluginDocument) {
        return annotatedPluginDocument.getURN();
    }

    @Override
    public URN apply(AnnotatedPluginDocument annotatedPluginDocument) {
        return getUrn(annotatedPluginDocument);
    }
}
