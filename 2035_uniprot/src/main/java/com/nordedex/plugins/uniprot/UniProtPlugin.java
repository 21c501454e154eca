/*
 * Describes a Geneious plugin for UniProt access through its name, description and API version
 * bounds, and exposes one service.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Plugin providing a service for accessing the UniProt database.
 */
public class UniProtPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "UniProt database";
    }

    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is a string, while the upper bound from getMaximumApiVersion is an int.
     */
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new UniProtService instance.
        return new GeneiousService[]{
                new UniProtService()
        };
    }
}
