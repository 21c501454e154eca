/*
 * Describes a database-access plugin through fixed name, description and version strings, declares
 * the API version range it accepts, and exposes its one service.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UniProtPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "UniProt database";
    }

    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new one-element array holding a new service object, so repeated calls
        // never return the same instance.
        return new GeneiousService[] {
                new UniProtService()
        };
    }
}
