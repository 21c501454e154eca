/*
 * Registers the operations table plugin with the host application: it supplies its name,
 * description, help text and version strings, declares the range of API versions it accepts, and
 * exposes one service, an OperationsTableService.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

/**
 * This plugin displays a table of running jobs with the ability to cancel them.
 */
public class OperationsTablePlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Operations Table";
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them" ;
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed and they may be canceled individually or as a group. The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * The maximum is given as a whole major version number, while the minimum is a finer-grained
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a new service instance.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] {new OperationsTableService()};
    }

    /**
     * Returns null rather than an empty list.
     */
    public List<String> getDependencies() {
        return null;
    }
}
