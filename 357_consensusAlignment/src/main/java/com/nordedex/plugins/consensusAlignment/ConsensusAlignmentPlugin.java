/*
 * Registers the consensus alignment plugin with its name, description, version and supported API
 * range. It exposes one ConsensusAlignmentOperation as its only document operation.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ConsensusAlignmentPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Consensus alignment";
    }

    public String getDescription() {
        return "Align alignments using their consensus sequences";
    }

    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }


    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                alignmentOperation
        };
    }


    /**
     * Created once per plugin object; getDocumentOperations returns this same instance in a new
     * array on each call.
     */
    DocumentOperation alignmentOperation = new ConsensusAlignmentOperation();
}
