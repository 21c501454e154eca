/*
 * Registers a chimera-search plugin with the host by supplying fixed descriptive strings, the
 * supported API range, and one document operation that does the actual work.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Searches for chimeric sequences using UCHIME.
 */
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major number, the same major that begins the minimum
        // version string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance.
        return new DocumentOperation[] {new ChimeraFilteringOperation()};
    }

}
