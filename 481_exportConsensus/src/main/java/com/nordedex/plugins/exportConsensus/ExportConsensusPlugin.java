/*
 * Describes a plugin that supplies one document operation, ExportConsensusOperation, along with
 * fixed name, description, help, version and supported API range.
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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The maximum is an int holding only the major API number, unlike the full version string
     * returned as the minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new operation instance, so separate calls never share one.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
