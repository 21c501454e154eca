/*
 * Registers a Geneious plugin whose name and description strings cover consensus extraction and
 * export, and whose only document operation is an ExportConsensusOperation.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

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

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * Returned as a whole number, unlike the minimum, which is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation, so every caller receives a fresh one-element array.
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }

}
