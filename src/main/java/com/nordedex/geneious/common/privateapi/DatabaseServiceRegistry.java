package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

/**
 * The writable databases the application knows.
 */
public final class DatabaseServiceRegistry {
    private DatabaseServiceRegistry() {
    }

    /**
     * @return the roots of all writable databases
     */
    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }
}
