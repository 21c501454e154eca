/*
 * Describes a plugin through fixed name, description, version and API-range values and offers
 * exactly one document operation, which getDocumentOperations wraps in a one-element array.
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
        return "2021.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{consensusAlignmentOperation};
    }

    /**
     * Built once with the plugin, so each getDocumentOperations call returns the same operation
     * instance.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();

}
