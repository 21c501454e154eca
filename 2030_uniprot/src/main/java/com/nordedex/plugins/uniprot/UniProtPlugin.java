/*
 * Describes the UniProt plugin through its base class's overrides: display name, description, its
 * own version and the supported API version range. getServices supplies the one UniProtService it
 * offers.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * @see UniProtService
 */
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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is returned as a string, while the maximum is an int.
        return "4.202615";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new UniProtService rather than reusing one.
        return new GeneiousService[]{new UniProtService()};
    }
}
