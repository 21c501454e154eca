package com.nordedex.plugins.localdatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Thrown when a document is added to a folder that has been deleted (moved to the deleted items).
 */
public class AddingToDeletedFolderDatabaseServiceException extends DatabaseServiceException {

    public AddingToDeletedFolderDatabaseServiceException(Throwable cause, String message, boolean isNetworkConnectionError) {
        super(cause, message, isNetworkConnectionError);
    }
}
