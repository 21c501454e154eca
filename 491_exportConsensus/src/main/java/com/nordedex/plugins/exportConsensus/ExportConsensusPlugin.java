/*
 * Describes the consensus-export plugin to the host through fixed text for its name, description
 * and help, its version, API version bounds and the document operations it adds. Each getter
 * returns a constant, so the methods share no state and need no call order.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin{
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
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Returns a one-element array, and each call builds a new operation instance instead of
     * reusing a shared one.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new ExportConsensusOperation()};
    }
}
