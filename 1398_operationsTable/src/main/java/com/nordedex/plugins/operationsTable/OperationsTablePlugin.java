package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Plugin entry point that registers the operations table service.
 */
public class OperationsTablePlugin extends NordedexGeneiousPlugin{

    /**
     * Get the name of this plugin (or sometimes "plugin set") which will be shown
     * on the Plugins menu (e.g. see Plugins->View API Version).
     */
    public String getName() {
        return "Operations Table";
    }

    /**
     * Plugins may provide an abbreviated description which may be shown in a
     * tooltip in the future, so please keep your description brief and meaningful.
     */
    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    /**
     * Plugins may provide help text describing them which will be shown in the automatic
     * help generated for geneious and will be included in the geneious user manual as necessary.
     */
    public String getHelp() {
        // Each concatenated piece ends with a space so the sentences join correctly.
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress " +
               "of running operations is displayed and they may be canceled individually or as a group. The progress " +
               "frames of running operations may also be hidden and popped out again at will. ";
    }

    /**
     * Get a three-integer (MAJOR.MINOR.RELEASE) version String for
     * your plugin, e.g. "1.1.0".
     */
    public String getVersion() {
        return "11.1.5";
    }

    /**
     * Get the lowest version of Geneious that this plugin will run on,
     * in the form "MAJOR.MINOR" e.g. "3.2".  If your plugin should be able to run on
     * all versions above a certain point, specify that point as MINOR. e.g. "1.0"
     */
    public String getMinimumApiVersion() {
        // The major part, 4, matches getMaximumApiVersion, so the declared range stays within API
        // major version 4; the part after the dot is the MINOR number.
        return "4.1115";
    }

    /**
     * Get the Geneious Plugin API version for which your plugin is
     * released. Normally this should be the last released version of
     * the Geneious Plugin API, and not the next one under development,
     * unless it's really vital that your plugin works for that latter
     * version.
     */
    public int getMaximumApiVersion() {
        // Keep this equal to the major number in getMinimumApiVersion; raising one without the
        // other widens the declared range or leaves it empty.
        return 4;
    }

    /**
     * Returns an array of all the GeneiousServices in a plugin.
     */
    public GeneiousService[] getServices() {
        // Each call builds a new OperationsTableService; this is the only service the plugin
        // exposes.
        return new GeneiousService[] {new OperationsTableService()};
    }
}
