/*
 * Registers a UniProt plugin with the host framework, reporting its name, description, version and
 * supported API range, and exposes a single service that does the database work.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UniProtPlugin extends NordedexGeneiousPlugin
{
    @Override
    public String getName()
    {
        return "UniProt database";
    }

    @Override
    public String getDescription()
    {
        return "Provides access to UniProt's database at EBI";
    }

    @Override
    public String getVersion()
    {
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string, while the maximum is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public GeneiousService[] getServices()
    {
        // Each call builds a new service instance.
        return new GeneiousService[]{new UniProtService()};
    }

}
