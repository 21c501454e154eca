package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * The "Deleted Items" folder of the local database.
 */
public final class DeletedItems {
    /** The name of the folder in the local database that holds deleted documents and folders. */
    public static final String FOLDER_NAME = "Deleted Items";

    private DeletedItems() {
    }

    /**
     * @return the unique id of the deleted items folder, or null if the local database is not available
     */
    public static String getFolderUniqueId() {
        WritableDatabaseService local = ClipboardAccess.getLocalDatabase();
        return local == null ? null : local.getUniqueID() + "/" + FOLDER_NAME;
    }
}
