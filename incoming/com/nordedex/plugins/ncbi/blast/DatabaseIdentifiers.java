package com.nordedex.plugins.ncbi.blast;

/**
 * Ids of BLAST databases within their service.
 */
public final class DatabaseIdentifiers {

    private DatabaseIdentifiers() {
    }

    /**
     * @return the id of the database within the service watched by the watcher: the service id, "/" and the database name
     */
    public static String getDatabaseId(BlastServiceWatcher watcher, BlastDatabase database) {
        return watcher.getServiceId() + "/" + database.databaseName;
    }
}
