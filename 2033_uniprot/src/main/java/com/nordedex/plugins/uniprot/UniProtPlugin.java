/*
 * Describes a plugin to the host framework with fixed name, description, version and API range,
 * and exposes one UniProt service.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Plugin to allow searching of the UniProt database at EBI
 *
 */
public class UniProtPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "UniProt database";
    }

    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }

    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lowest supported API version is returned as a string, while the highest above is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array with a fresh UniProtService.
        return new GeneiousService[]{new UniProtService()};
    }

}
