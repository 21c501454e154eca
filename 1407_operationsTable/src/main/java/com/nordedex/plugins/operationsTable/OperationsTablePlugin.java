package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

/**
 * The plugin's only feature is the single service returned by getServices.
 */
public class OperationsTablePlugin extends NordedexGeneiousPlugin {
    /**
     * Returns the name of the plugin.
     *
     * @return the name of the plugin - will never be null.
     */
    public String getName() {
        return "Operations Table";
    }

    /**
     * Returns a short description of the plugin.
     *
     * @return a short description of the plugin - may be null.
     */
    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    /**
     * Returns a help on the plugin. This may be in plain text or in HTML.
     *
     * @return help on a plugin - may be null.
     */
    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. " +
                "The progress of running operations is displayed and they may be canceled individually or " +
                "as a group. The progress frames of running operations may also be hidden and popped out again " +
                "at will. ";
    }

    /**
     * Returns the plug-in verion.
     *
     * @return the plug-in verion - will never be null.
     */
    public String getVersion() {
        return "2021.0.3";
    }

    /**
     * The minimum version of the API that this plugin will run on
     */
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Only the major API number is given here, so this plugin is accepted on every 4.x release
     * from the minimum version onward.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new OperationsTableService is built on each call, so callers that need one shared instance
     * must keep the array they get back.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{
                new OperationsTableService()
        };
    }

    @Override
    public List<String> getDependencies() {
        // Returning null instead of an empty list means no other plugin is listed as a dependency.
        return null;
    }
}
