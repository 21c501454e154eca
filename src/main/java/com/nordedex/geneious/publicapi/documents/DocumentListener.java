package com.nordedex.geneious.publicapi.documents;

/**
 * Listens for changes to an {@link AnnotatedPluginDocument}.
 */
public interface DocumentListener {

    /**
     * Called when the document has changed.
     *
     * @param document the document that changed
     * @param savedDocumentChanged true if the saved copy of the document (its model or attributes)
     *                             changed, false for changes held only in memory
     */
    void documentChanged(AnnotatedPluginDocument document, boolean savedDocumentChanged);
}
