/*
 * Describes this plugin to the host framework by returning its display name, description, help
 * text, version strings and the one service it contributes.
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
                "The progress of running operations is displayed and they may be canceled individually or as a group. " +
                "The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Gives only a major API number as an int, while the minimum above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a fresh OperationsTableService, so the array always holds exactly one
        // new service.
        return new GeneiousService[]{new OperationsTableService()};
    }

    @Override
    public List<String> getDependencies() {
        // Returns null rather than an empty list, so any caller that iterates the result must
        // check for null first.
        return null;
    }
}
