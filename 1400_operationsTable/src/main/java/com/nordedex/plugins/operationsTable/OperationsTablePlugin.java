/*
 * Describes a plugin to its host: the name, description and help text it shows, its own version,
 * the range of host API versions it supports, and the one service it contributes, an operations
 * table service.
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
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed and they may be canceled " +
                "individually or as a group. The progress frames of running operations " +
                "may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "11.0.5";
    }

    /**
     * The minimum API version is a dotted string, while the maximum is a whole major number.
     */
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new service instance.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] {new OperationsTableService()};
    }
}
