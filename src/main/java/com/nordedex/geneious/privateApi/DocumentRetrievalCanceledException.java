package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Thrown by a database service when a search or retrieval stops because the user canceled it;
 * callers treat it as a cancel rather than an error.
 */
public class DocumentRetrievalCanceledException extends DatabaseServiceException {
    public DocumentRetrievalCanceledException() {
        super("Retrieval canceled", false);
    }
}
