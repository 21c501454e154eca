/*
 * Describes the plugin to its host base class (display name, summary, help text, version and
 * supported API range) and hands over the one service it contributes.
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
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The upper API bound is a bare major number, while the lower bound from the minimum method is
     * a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public GeneiousService[] getServices() {
        // Each call builds a new service instance, and the array always holds exactly that one
        // service.
        return new GeneiousService[]{new OperationsTableService()};
    }

    public List<String> getDependencies() {
        return null;
    }
}
