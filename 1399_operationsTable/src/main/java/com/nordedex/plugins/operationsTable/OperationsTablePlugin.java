/*
 * Plugin descriptor that gives the host its name, description, help and version strings, and
 * registers one service, an OperationsTableService.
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
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of " +
                "running operations is displayed and they may be canceled individually or as a group. The progress " +
                "frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * Returns only the major API number 4, unlike the dotted minimum version string above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new OperationsTableService, so repeated calls return distinct service
        // objects rather than one shared instance.
        return new GeneiousService[]{new OperationsTableService()};
    }

    public List<String> getDependencies() {
        return null;
    }
}
