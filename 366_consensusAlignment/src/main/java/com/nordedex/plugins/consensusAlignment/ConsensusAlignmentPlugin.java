/*
 * Describes a host plugin by its name, description, version and supported API range, and exposes
 * one document operation that the description says aligns alignments using their consensus
 * sequences.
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
        return "5.5.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                consensusAlignmentOperation,
        };
    }

    /**
     * Created once per plugin instance, so each getDocumentOperations call returns a new array
     * holding this same operation object.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();

}
