/*
 * Describes the plugin to its host with fixed name, description and version text, and contributes
 * a single UniProtService as its only service.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array and a new UniProtService, so results from separate calls
        // never share a service instance.
        return new GeneiousService[] { new UniProtService() };
    }
}
