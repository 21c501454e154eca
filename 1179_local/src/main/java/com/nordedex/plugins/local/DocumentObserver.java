package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * This interface communicates changes to the documents in the repository
 */
interface DocumentObserver {
    /**
     * Called when a document joins the given repository; removal, updates and selection have their
     * own callbacks.
     */
    void onDocumentAttached(AnnotatedPluginDocument document, DirectoryRepository2 repository);

    void onDocumentRemoved(AnnotatedPluginDocument document);

    void clear();

    void onDocumentUpdated(AnnotatedPluginDocument document);

    void onDocumentSelected(AnnotatedPluginDocument document);
}
