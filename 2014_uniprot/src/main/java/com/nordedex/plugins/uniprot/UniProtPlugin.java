/*
 * Registers the UniProt plugin with the host application. It supplies a name, description, version
 * and supported API range, and exposes one service, a UniProtService.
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
        return "2026.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    public GeneiousService[] getServices() {
        // Each call builds a fresh service instance.
        return new GeneiousService[] { new UniProtService() };
    }
}
