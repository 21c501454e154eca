/*
 * Supplies a plugin's display name, description, version and supported API range, and exposes one
 * document operation that is created once per plugin instance.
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
        return "2026.0.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Each call builds a new one-element array around the same operation object held in the field
     * below.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                consensusAlignmentOperation
        };
    }

    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
