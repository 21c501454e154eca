/*
 * Registers a plugin with the host that contributes one document operation, an
 * ExportConsensusOperation, plus its display name, description and help text, its own version
 * string, and the bounds of host API version it declares.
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
     * Help text is the same string as the description.
     */
    @Override
    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance rather than reusing one.
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }
}
