/*
 * Registers the plugin with the host, giving its name, description, help text and supported API
 * range, and exposes ExportConsensusOperation as its only operation.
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

    public String getVersion() {
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


    /**
     * A new operation instance is built on every call rather than shared.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
            new ExportConsensusOperation()
        };
    }
}
