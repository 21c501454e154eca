/*
 * Registers an export-consensus plugin with the host, supplying its name, identical description
 * and help text, API version bounds, and one document operation, ExportConsensusOperation, which
 * does the actual work.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Plugin to enable export of consensus sequences.
 *
 */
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The maximum API version is an int while the minimum is a string, so the two bounds use
     * different formats.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{
                new ExportConsensusOperation()
        };
    }

}
