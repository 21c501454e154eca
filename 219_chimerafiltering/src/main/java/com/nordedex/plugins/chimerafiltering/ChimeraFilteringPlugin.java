/*
 * Registers a plugin whose only document operation is a ChimeraFilteringOperation, and reports its
 * name, description, authors, version and API version bounds.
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
        // Help text is empty.
        return "";
    }

    @Override
    public String getAuthors() {
        return "Example Software Company";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is the major version alone, the same 4 that leads the minimum "4.202614".
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{new ChimeraFilteringOperation()};
    }

}
