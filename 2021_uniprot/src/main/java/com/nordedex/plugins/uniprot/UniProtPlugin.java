/*
 * Describes the UniProt plugin to its host: display name, description, version, the supported API
 * version range, and the one UniProtService it contributes.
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
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    /**
     * Each call builds a new array holding a new UniProtService instance.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{
                new UniProtService()
        };
    }
}
