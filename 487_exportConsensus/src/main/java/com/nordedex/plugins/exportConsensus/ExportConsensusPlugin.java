/*
 * Describes a Geneious plugin to the host: its name, description, help text, version, the API
 * versions it accepts, and a single document operation, ExportConsensusOperation.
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
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * The maximum is a bare major API number, while the minimum above is a full version string.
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
