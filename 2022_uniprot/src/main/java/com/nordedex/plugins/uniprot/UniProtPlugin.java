/*
 * Describes a plugin to its host through fixed text and version values, and supplies its one
 * service, a UniProtService, which is created anew on each getServices call.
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted string, while the maximum is a whole number.
        return "4.201921";
    }

    @Override
    public GeneiousService[] getServices() {
        // The array always holds exactly one entry.
        return new GeneiousService[]{
                new UniProtService()
        };
    }
}
