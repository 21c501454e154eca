/*
 * Describes the plugin with fixed name, description and version strings, declares its supported
 * API version range, and offers one UniProtService as its only service.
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
        return "5.5.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array and a new UniProtService instance.
        return new GeneiousService[]{
                new UniProtService()
        };
    }
}
