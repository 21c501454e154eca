package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * The database documents are imported into by default.
 */
public final class DatabaseServiceAccess {
    private DatabaseServiceAccess() {
    }

    /**
     * @return the local database
     */
    public static WritableDatabaseService getWritableDatabaseService() {
        return ClipboardAccess.getLocalDatabase();
    }
}
