package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;

/**
 * Listens for documents being changed, added to or removed from a collection of documents.
 */
public interface DocumentChangeListener extends DocumentListener {

    void documentRemoved(AnnotatedPluginDocument document);

    void documentAdded(AnnotatedPluginDocument document);
}
