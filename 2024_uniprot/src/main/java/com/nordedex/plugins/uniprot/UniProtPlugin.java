/*
 * Describes a Geneious plugin by name, description and supported API range, and offers one
 * UniProtService as its only service.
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
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string, unlike the integer maximum.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new service instance.
        return new GeneiousService[]{new UniProtService()};
    }


}
