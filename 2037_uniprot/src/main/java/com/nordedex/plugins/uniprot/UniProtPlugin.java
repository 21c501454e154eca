package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * UniProt plugin class - provides the UniProt service to Geneious.
 *
 * @see com.nordedex.plugins.uniprot.UniProtService
 *
 */
public class UniProtPlugin extends NordedexGeneiousPlugin {


    /**
     * Public no-argument constructor, left empty.
     */
    public UniProtPlugin() {}


    /**
     * Gets the name of this plugin
     *
     * @return The name of this plugin.
     */
    public String getName() {
        return "UniProt database";
    }


    /**
     * Gets the description of this plugin
     *
     * @return The description of this plugin.
     */
    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }


    /**
     * Gets the version of this plugin
     *
     * @return The version of this plugin.
     */
    public String getVersion() {
        return "4.6.5";
    }


    /**
     * Gets the highest version of the Geneious plugin API interface that this plugin has been compiled against.
     *
     * @return the latest version of the the API this plugin is guaranteed to be compatible with.
     */
    public int getMaximumApiVersion() {
        // Should be raised only after rebuilding against a newer plugin API, since it states the
        // newest API this plugin supports.
        return 4;
    }


    /**
     * Gets the minimum API version that Geneious must be at least as new as.
     *
     * @return minimum Geneious version, or blank to assume that there are no particular minimum requirements
     */
    public String getMinimumApiVersion() {
        // Given as a version string, unlike the maximum, which is an integer API level; an empty
        // string would mean no minimum.
        return "4.6";
    }


    /**
     * Gets the services provided by this plugin
     *
     * @return an array of GeneiousService references
     */
    public GeneiousService[] getServices() {
        // A new UniProtService is built on each call, so callers get a fresh instance each time
        // rather than a shared one.
        return new GeneiousService[]{new UniProtService()};
    }


}
