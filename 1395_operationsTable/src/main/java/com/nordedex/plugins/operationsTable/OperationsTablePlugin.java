/*
 * Registers the operations table as a plugin. It supplies the name, description and help text,
 * declares the API version bounds, and contributes a single OperationsTableService.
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
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or " +
                "as a group. The progress frames of running operations may also be hidden and popped " +
                "out again at will. ";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }
    /**
     * The maximum is given as a bare major number, while the minimum is a full version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new OperationsTableService is created on every call.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] {
                new OperationsTableService()
        };
    }    

    public List<String> getDependencies() {
        // Returns null rather than an empty list.
        return null;
    }
}
