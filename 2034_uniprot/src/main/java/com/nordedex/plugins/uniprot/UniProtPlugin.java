/*
 * Describes a UniProt plugin to its host: fixed name, description and version text, a supported
 * API range, and a single UniProtService.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Plugin for accessing the UniProt database.
 */
public class UniProtPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "UniProt database";
    }

    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    /**
     * The upper API bound is a plain int, while the lower bound is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public GeneiousService[] getServices() {
        // Each call builds a fresh service instance.
        return new GeneiousService[] {new UniProtService()};
    }

}
