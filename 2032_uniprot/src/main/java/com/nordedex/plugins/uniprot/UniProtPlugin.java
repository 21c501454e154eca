/*
 * Describes the UniProt plugin to its host through fixed name, description, version and API-range
 * strings, and supplies one UniProtService as its only service.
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
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a fresh UniProtService, so two calls never return the same instance.
        return new GeneiousService[] {
                new UniProtService()
        };
    }
}
