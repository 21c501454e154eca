/*
 * Describes a UniProt plugin to the host by returning fixed name, description, version and
 * supported API versions, and exposes its single service.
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
        return "2026.0.2";
    }

    /**
     * The upper API bound is a whole major number, while the lower bound is a finer-grained
     * version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Each call constructs a new UniProtService rather than returning a shared instance.
     */
    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{ new UniProtService() };
    }
}
