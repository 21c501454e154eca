/*
 * Registers a plugin with its host framework. Fixed strings give its name, description, authors
 * and version, along with the API version bounds, and a single document operation carries the
 * chimera search itself.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ChimeraFilteringPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Chimera Filtering";
    }

    @Override
    public String getDescription() {
        return "Search for chimeras using UCHIME.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }
    
    public String getMinimumApiVersion() {
        return "4.202601";
    }
    
    /**
     * The upper bound is a bare major number, while the lower bound above is a full version
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation object is built on each call rather than cached.
        return new DocumentOperation[]{new ChimeraFilteringOperation()};
    }
}
