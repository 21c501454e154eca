/*
 * Registers the chimera-filtering plugin with the host, giving its display metadata, its supported
 * API range and the one document operation it adds.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Plugin entry point for Chimera Filtering.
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
        return "Example Labs Ltd.";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Returns the bare major number 4, while the minimum is a dotted string that starts with that
     * same major number.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a fresh array holding a new operation on every call, so separate calls share no
     * operation object.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new ChimeraFilteringOperation()
        };
    }
}
