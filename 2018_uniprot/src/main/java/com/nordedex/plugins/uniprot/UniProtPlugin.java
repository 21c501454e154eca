/*
 * Describes this plugin to its Geneious host: its display name, description, plugin version, the
 * host API versions it supports, and the one service it contributes.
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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding a new UniProtService, so callers never share an
        // instance.
        return new GeneiousService[]{new UniProtService()};
    }
}
