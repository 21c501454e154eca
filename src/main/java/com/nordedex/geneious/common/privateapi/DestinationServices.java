package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

/**
 * Where new documents may be saved.
 */
public final class DestinationServices {
    private DestinationServices() {
    }

    /**
     * @return the roots of all writable databases
     */
    public static List<WritableDatabaseService> getRootServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }

    /**
     * @return the local database
     */
    public static WritableDatabaseService getDefaultService() {
        return ClipboardAccess.getLocalDatabase();
    }
}
