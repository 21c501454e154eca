package com.nordedex.plugins.ncbi.blast;

import java.util.List;

/**
 * A service that offers BLAST databases.
 */
public interface BlastDatabaseSource {
    /** (Re)reads the databases from where they are kept. */
    void loadDatabases();

    List<BlastDatabase> getDatabases();

    void setDatabases(List<BlastDatabase> databases);
}
