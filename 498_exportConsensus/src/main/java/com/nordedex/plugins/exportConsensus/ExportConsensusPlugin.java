/*
 * Registers a plugin with the host application by supplying its name, description, help text,
 * version and supported API range, and exposes one document operation that extracts and exports
 * consensus sequences.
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

    @Override
    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * The maximum is a bare major number as an int, while the minimum is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call returns a new one-element array holding a new operation instance.
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
