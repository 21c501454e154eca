/*
 * Describes a plugin to its host: its display name, description, own version, supported API
 * version range, and the services it contributes.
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
        return "5.4.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call builds a new array holding one freshly created UniProtService, so callers
        // never share an instance.
        return new GeneiousService[] {
                new UniProtService()
        };
    }
}
