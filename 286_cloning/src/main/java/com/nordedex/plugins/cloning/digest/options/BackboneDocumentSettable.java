package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Implemented by options that need to know which backbone document they act on.
 */
public interface BackboneDocumentSettable {

    /**
     * @param document set the current backbone document
     */
    void setDocument(AnnotatedPluginDocument document);
}
