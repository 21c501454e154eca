package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Decides which documents may be chosen, e.g. in a document chooser dialog.
 */
public interface DocumentFilter {

    /**
     * @param document a candidate document
     * @return true if the document may be chosen
     */
    boolean accepts(AnnotatedPluginDocument document);
}
