/*
 * Registers a plugin whose only contribution is one document operation, an
 * ExportConsensusOperation, along with fixed name, description, help and API version bounds.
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
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A fresh operation object is created on every call, so repeated calls return distinct
        // instances rather than one cached operation shared between them.
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
