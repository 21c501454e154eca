/*
 * Describes a plugin with a fixed name, description and version, declares the range of API
 * versions it accepts, and exposes one UniProtService as its only service.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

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
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower bound is returned as a string, unlike the integer upper bound.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new service instance.
        return new GeneiousService[] {
                new UniProtService()
        };
    }
}
