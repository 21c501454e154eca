/*
 * Registers a plugin with the host application by supplying fixed descriptive text and API version
 * bounds, and exposes a single document operation for chimera filtering.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ChimeraFilteringPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Chimera Filtering";
    }

    public String getDescription() {
        return "Search for chimeras using UCHIME.";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Example Software Co.";
    }

    public String getVersion() {
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new one-element array on every call, so each caller receives its own operation
     * instance rather than a shared one.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new ChimeraFilteringOperation()};
    }
}
