package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Thrown when retrieving documents from a database stops because the retrieval was canceled.
 */
public class DocumentRetrievalCanceledException extends DatabaseServiceException {
    public DocumentRetrievalCanceledException() {
        super("Document retrieval was canceled", false);
    }
}
