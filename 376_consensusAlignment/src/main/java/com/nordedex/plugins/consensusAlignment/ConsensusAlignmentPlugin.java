/*
 * Registers a single consensus alignment operation with the host plugin framework, along with the
 * name, description and supported API version range that the framework reads from the plugin.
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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Wraps the same field instance on each call, so callers share one operation object
        // instead of getting a new one per request.
        return new DocumentOperation[]{consensusAlignmentOperation};
    }

    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
