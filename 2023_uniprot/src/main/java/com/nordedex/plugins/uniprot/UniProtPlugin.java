/*
 * Supplies the host plugin framework with fixed display text, version information and API version
 * bounds, and exposes one UniProtService as the plugin's only service.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Plugin entry class for UniProt plugin.
 */
public class UniProtPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "UniProt database";
    }

    @Override
    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * Builds a new one-element array with a new UniProtService on each call, so callers never
     * share an instance.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new UniProtService()};
    }
}
