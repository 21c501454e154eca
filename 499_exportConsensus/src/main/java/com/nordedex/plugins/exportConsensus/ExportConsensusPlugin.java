/*
 * Registers a plugin that reports its name, texts, version and supported API range, and exposes
 * ExportConsensusOperation as its only document operation.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * @see ExportConsensusOperation
 */
public class ExportConsensusPlugin extends NordedexGeneiousPlugin{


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
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The upper API bound is a plain int, while the lower bound is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance in a one-element array.
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
