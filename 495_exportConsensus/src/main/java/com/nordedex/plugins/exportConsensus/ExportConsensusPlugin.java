/*
 * Declares a plugin whose metadata getters return fixed strings and whose only document operation
 * is a newly created ExportConsensusOperation.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * This plugin does consensus sequence extraction processing plus export.
 */
public class ExportConsensusPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Export Consensus";
    }

    @Override
    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    /**
     * The minimum API version is returned as a string while the maximum is returned as an int, so
     * the two limits use different forms.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new one-element array on each call, so every caller gets its own
     * ExportConsensusOperation instance.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ExportConsensusOperation(),
        };
    }
}
