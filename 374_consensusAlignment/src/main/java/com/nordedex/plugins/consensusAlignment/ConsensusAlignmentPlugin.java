/*
 * Declares a plugin that reports its name, description, version and API version bounds, and offers
 * one document operation, a ConsensusAlignmentOperation.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ConsensusAlignmentPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Consensus alignment";
    }

    @Override
    public String getDescription() {
        return "Align alignments using their consensus sequences";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array, but it always wraps the same operation instance.
        return new DocumentOperation[] { operation };
    }

    /**
     * Created once per plugin object when the plugin is constructed.
     */
    DocumentOperation operation = new ConsensusAlignmentOperation();
}
