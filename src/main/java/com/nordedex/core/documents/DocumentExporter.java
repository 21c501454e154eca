package com.nordedex.core.documents;

/**
 * Exports documents as a {@link DocumentListSelection}.
 */
public interface DocumentExporter {
    /**
     * Returns the selection that holds the exported documents.
     */
    public DocumentListSelection exportDocuments();
}
