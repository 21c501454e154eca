package com.nordedex.geneious.common.privateapi;

/**
 * Unique ids of the special folders of the local database.
 */
public final class LocalDatabaseIds {
    /** The unique id of the root of the local database, which is its projects folder. */
    static final String LOCAL_ROOT_ID = "LocalDocuments";

    /** When true the local database slows its operations down, to test how the program copes with a slow database. */
    public static volatile boolean simulateSlowOperations = false;

    private LocalDatabaseIds() {
    }

    public static String getProjectsRootId() {
        return LOCAL_ROOT_ID;
    }

    public static String getSearchResultsRootId() {
        return PrivateApiUtilities.SEARCH_RESULTS_SERVICE_UNIQUE_ID;
    }

    /**
     * @return the start of the unique id of every hidden folder of the local database
     */
    public static String getHiddenFolderPrefix() {
        return LOCAL_ROOT_ID + "/hidden/";
    }

    /**
     * @return the unique id of the folder reserved for the application's own documents, listed between the
     * user's folders and the searches
     */
    public static String getReservedFolderId() {
        return LOCAL_ROOT_ID + "/reserved";
    }
}
