/*
 * Describes a plugin through fixed name, description, help and version strings, and contributes
 * one service, an OperationsTableService, as its only service.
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
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed and they may be canceled individually or as a group. The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * Unlike the minimum, which is a dotted string, the maximum is given as the bare integer 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new service instance inside a new one-element array.
        return new GeneiousService[]{new OperationsTableService()};
    }
}
