/*
 * Registers the chimera filtering plugin with its name, description, empty help text, author,
 * version and API version bounds. It exposes a single document operation, a
 * ChimeraFilteringOperation, which does the actual work.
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation object is built on each call, so separate callers never share one
        // instance through this array.
        return new DocumentOperation[] {new ChimeraFilteringOperation()};
    }
}
