/*
 * Describes a plugin to its host through fixed name, description and version strings, and supplies
 * its single service, a UniProtService, which does the actual work.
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
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding a fresh UniProtService instance.
        return new GeneiousService[]{new UniProtService()};
    }
}
