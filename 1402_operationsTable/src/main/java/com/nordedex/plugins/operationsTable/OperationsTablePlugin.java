/*
 * Describes the operations table plugin to the host, giving its name, description, help text,
 * version, supported API range and the single service it provides.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

public class OperationsTablePlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Operations Table";
    }

    @Override
    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    @Override
    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The " +
                "progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is only a major API version, an int, while the lower bound is a string
        // whose leading 4 matches it.
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new OperationsTableService, so the returned array always holds
        // exactly one freshly created service.
        return new GeneiousService[]{new OperationsTableService()};
    }

    @Override
    public List<String> getDependencies() {
        // Gives null, not an empty list.
        return null;
    }
}
