/*
 * Describes a plugin to its host through fixed name, description, help, version and API-range
 * values, and offers exactly one document operation, an ExportConsensusOperation.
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
        // The help text is the same string as the description.
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given only as the major number, as an int, while the minimum is a full
        // version string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is built on each call.
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }

}
