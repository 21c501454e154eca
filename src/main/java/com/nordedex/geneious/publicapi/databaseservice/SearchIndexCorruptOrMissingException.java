package com.nordedex.geneious.publicapi.databaseservice;

/**
 * Thrown by a search when the database's search index is corrupt or missing, so the search cannot run
 * until the index has been rebuilt.
 */
public class SearchIndexCorruptOrMissingException extends DatabaseServiceException {
    public SearchIndexCorruptOrMissingException(String message) {
        super(message, false);
    }
}
