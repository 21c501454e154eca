/*
 * Registers a plugin that supplies one document operation, ExportConsensusOperation, together with
 * its display name, description, help text, plugin version and the range of API versions it
 * accepts.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Export Consensus";
    }

    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences " +
                "and exports them.";
    }

    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences " +
                "and exports them.";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a new operation instance, so no operation object is
     * shared between calls.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }
}
