/*
 * Registers the UniProt plugin with the host: it gives the plugin's name, description, own version
 * and the API version range it accepts, and exposes one UniProtService.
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
        return "5.1.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    
    public String getMinimumApiVersion() {
        return "4.0";
    }

    public GeneiousService[] getServices() {
        // A fresh service is built on each call.
        return new GeneiousService[] {
                new UniProtService()
        };
    }

}
