/*
 * Registers the operations table with the host application as a plugin, supplying its name,
 * description, help text, version and supported API range, and handing over a single service from
 * getServices.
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
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed and they may be canceled " +
                "individually or as a group. The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * The maximum is given as a bare int major version, unlike the dotted string used for the
     * minimum above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a fresh service instance inside a one-element array, the only service
        // this plugin contributes.
        return new GeneiousService[] {new OperationsTableService()};
    }

    @Override
    public List<String> getDependencies() {
        return null;
    }
}
