/*
 * Registers a plugin that supplies its name, description, help text, version, supported API range
 * and one document operation, an ExportConsensusOperation.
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
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * The maximum is an int holding only the major number 4, while the minimum is a String that
     * also begins with 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array and operation on each call, so no two calls share an instance.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }
}
