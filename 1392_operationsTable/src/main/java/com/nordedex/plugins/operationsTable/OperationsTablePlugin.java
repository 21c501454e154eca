/*
 * Registers the operations table with the host as a plugin. It supplies its name, description and
 * help text, declares the API versions it accepts, and offers a single OperationsTableService,
 * which is newly created on each call to getServices.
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

    /**
     * This help text matches the service's own help, minus the service's closing sentence about
     * how operations are started.
     */
    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] {
                new OperationsTableService(),
        };
    }
}
