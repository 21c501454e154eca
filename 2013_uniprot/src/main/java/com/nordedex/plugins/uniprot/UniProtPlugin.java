/*
 * Registers the UniProt search with the host application as a plugin: it supplies the name,
 * description, version and supported API range, and exposes one new UniProtService as its only
 * service.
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] {new UniProtService()};
    }
}
