package com.nordedex.core.documents;

import com.nordedex.core.tasks.Task;

/**
 * Imports the documents of a {@link DocumentListSelection}.
 */
public interface DocumentImporter {
    /**
     * Returns a Task that does the import for the given selection.
     */
    public Task importDocuments(DocumentListSelection documents);
}
