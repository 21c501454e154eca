/*
 * Hands out the local database by asking ClipboardAccess on each call, keeping no copy of its own.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * The application's databases.
 */
public final class DatabaseServices {
    /**
     * Private, so the class is used only through its static method.
     */
    private DatabaseServices() {
    }

    public static WritableDatabaseService getLocalDatabase() {
        return ClipboardAccess.getLocalDatabase();
    }
}
