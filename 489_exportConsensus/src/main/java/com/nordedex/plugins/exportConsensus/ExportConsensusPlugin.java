/*
 * Plugin descriptor that gives the host application its name, texts, version and API bounds, and
 * registers one document operation, ExportConsensusOperation, which does the actual work.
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
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Given as a whole number, unlike the dotted minimum string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new operation instance rather than reusing one.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
