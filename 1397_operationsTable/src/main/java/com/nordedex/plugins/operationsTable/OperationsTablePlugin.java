/*
 * Registers a Geneious plugin that describes itself by name, description and help text, states the
 * API versions it accepts, and supplies one service, the operations table, which the host gets
 * from getServices.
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
        return "The operations table displays local and remote jobs in a convenient tabular format" +
                ". The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The maximum is a bare major version as an int, while the minimum is a string with finer
     * detail, so both bounds share major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding a new service instance.
        return new GeneiousService[]{
                new OperationsTableService()
        };
    }

    public List<String> getDependencies() {
        return null;
    }
}
