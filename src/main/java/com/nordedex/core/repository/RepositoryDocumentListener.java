package com.nordedex.core.repository;

import com.nordedex.core.documents.AnnotatedDocument;

/**
 * Listens to the arrival of new documents and notifies of when documents change.
 */
public interface RepositoryDocumentListener {

    /**
     * Listeners are notified when documents are added, removed or updated, or when the whole set
     * of documents is reloaded.
     */
    void documentAdded(AnnotatedDocument doc);

    void documentRemoved(AnnotatedDocument doc);

    void documentUpdated(AnnotatedDocument doc);

    void documentsReloaded();

}
