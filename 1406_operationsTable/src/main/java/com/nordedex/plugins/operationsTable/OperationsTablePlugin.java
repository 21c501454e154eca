/*
 * Describes a Geneious plugin to its host through fixed name, description, help and API version
 * values, and hands the host its only service, the operations table.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

public class OperationsTablePlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Operations Table";
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        // The two literals are joined into one string, and the trailing space stays in the
        // returned help text.
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * Unlike the minimum, given as a dotted string, the maximum is a bare int.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array and OperationsTableService on every call rather than caching one.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] {new OperationsTableService()};
    }

    public List<String> getDependencies() {
        return null;
    }
}
