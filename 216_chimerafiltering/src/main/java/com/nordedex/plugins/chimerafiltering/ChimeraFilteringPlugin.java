/*
 * Supplies the host with the plugin's name, description, author and version strings, and exposes
 * ChimeraFilteringOperation as its one document operation, the entry point for user actions.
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
        return "Example Labs";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a fresh operation on each call, so no operation instance is shared between calls.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new ChimeraFilteringOperation()
        };
    }

}
