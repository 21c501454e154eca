/*
 * Registers the UniProt database plugin with the host, giving its name, description, supported API
 * range and its single search service.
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
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * Each call builds a new UniProtService instance.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{
                new UniProtService()
        };
    }

}
