/*
 * Registers the operations table as a plugin: it supplies the name, description, help text and
 * version strings, and exposes the single OperationsTableService.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class OperationsTablePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Operations Table";
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "11.1.2";
    }

    /**
     * The minimum API version is given as a string and the maximum as an int, as the overridden
     * signatures require.
     */
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new service array holding a new OperationsTableService.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{
                new OperationsTableService(),
        };
    }
}
