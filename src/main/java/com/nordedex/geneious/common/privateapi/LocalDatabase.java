package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * The database on this computer.
 */
public class LocalDatabase {

    private LocalDatabase() {
    }

    /**
     * @return the root folder of the local database
     */
    public static WritableDatabaseService getRoot() {
        return ClipboardAccess.getLocalDatabase();
    }
}
