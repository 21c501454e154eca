/*
 * Describes a plugin to its host with fixed name, description, version and supported API bounds,
 * and offers one service, a UniProtService.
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
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding a new UniProtService, so callers never share the
        // returned service object.
        return new GeneiousService[]{new UniProtService()};
    }
}
