/*
 * Describes the operations table plugin to its host: its name, description, help text, API version
 * bounds and the single service it registers. Each getter returns a constant, so the host can call
 * them in any order.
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

    /**
     * The two literals are joined into one help paragraph, and the second ends with a trailing
     * space.
     */
    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


    /**
     * A new service instance is built on every call, so two calls yield distinct objects.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] {new OperationsTableService()};
    }

    @Override
    public List<String> getDependencies() {
        return null;
    }
}
