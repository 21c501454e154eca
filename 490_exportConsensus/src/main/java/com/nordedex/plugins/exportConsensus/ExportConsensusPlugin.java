/*
 * Registers a plugin whose single document operation is an ExportConsensusOperation, along with
 * its name, description, help text, version and supported API range.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Export Consensus";
    }

    @Override
    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    /**
     * Returns the same text as getDescription, so edits to one should be copied to the other.
     */
    @Override
    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The upper API bound is an int, while the lower bound is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }
}
