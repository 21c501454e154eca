package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Receives changes to a {@link DatabaseService}. Every method does nothing here; override the ones of
 * interest.
 */
public abstract class DatabaseServiceListener {

    /**
     * The service has become searchable or unsearchable.
     *
     * @param searchable true if the service can now be searched
     * @param message    why the service cannot be searched, or null
     */
    public void searchableStatusChanged(boolean searchable, String message) {
    }

    /**
     * The fields returned by {@link DatabaseService#getSearchFields()} have changed.
     */
    public void fieldsChanged() {
    }

    /**
     * The options returned by {@link DatabaseService#getExtendedSearchOptions(boolean)} have changed.
     */
    public void extendedSearchOptionsChanged() {
    }

    /**
     * The documents a browse of the service returns have changed.
     */
    public void browsableContentsChanged() {
    }

    /**
     * The actions offered by the service have changed.
     */
    public void actionsChanged() {
    }

    /**
     * The hidden elements (XML stored in a writable service) have changed.
     */
    public void hiddenElementsChanged() {
    }

    /**
     * A document has been moved into the service.
     *
     * @param document the moved document
     * @param moveFrom the service the document was in before
     */
    public void documentMoved(AnnotatedPluginDocument document, DatabaseService moveFrom) {
    }

    /**
     * A copy of a document is about to be added to the service.
     *
     * @param copy the copy being added
     */
    public void documentCopyAboutToBeAdded(AnnotatedPluginDocument copy) {
    }
}
