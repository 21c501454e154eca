/*
 * Describes a plugin to its host through name, description, help and version values, and hands the
 * host one consensus-export operation.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Provides a single operation that extracts consensus sequences and exports them.
 */
public class ExportConsensusPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Export Consensus";
    }

    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower API bound is a dotted string, while the upper bound below is only a major
        // version number.
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance inside a one-element array.
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }
}
