/*
 * Describes a plugin to its host through fixed strings for its name, description, help and
 * version, and offers exactly one document operation, an ExportConsensusOperation.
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
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    /**
     * Returned as an int, unlike the string minimum, so only a whole major number is given here.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a new operation instance, so no two callers share one
     * operation object.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ExportConsensusOperation()
        };
    }
}
