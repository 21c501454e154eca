/*
 * Describes a plugin to its host, giving its name, description, help text, own version and the
 * range of host API versions it accepts, and supplies one OperationsTableService as its only
 * service.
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
        return "2020.0.5";
    }

    /**
     * The minimum is a string that includes a sub-version, while the maximum is only the major
     * number.
     */
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new service instance.
        return new GeneiousService[] { new OperationsTableService() };
    }

    @Override
    public List<String> getDependencies() {
        // Returns null instead of a list.
        return null;
    }
}
