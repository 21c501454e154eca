/*
 * Declares the plugin that reports its name, description, help text and accepted API version range
 * to the host, and supplies one operations table service.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class OperationsTablePlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Operations Table";
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress " +
                "of running operations is displayed and they may be canceled individually or as a group. The progress " +
                "frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * The upper bound is only a major version number, while the lower bound is a full version
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new service instance rather than returning a shared one.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new OperationsTableService()};
    }
}
