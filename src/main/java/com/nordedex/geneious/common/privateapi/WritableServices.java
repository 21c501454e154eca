package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

/**
 * The databases documents can be saved to.
 */
public class WritableServices {

    private WritableServices() {
    }

    /**
     * @return the root folders of all writable databases
     */
    public static List<WritableDatabaseService> getServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }
}
