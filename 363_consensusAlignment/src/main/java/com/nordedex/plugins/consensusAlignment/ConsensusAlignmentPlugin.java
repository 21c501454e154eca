/*
 * Describes a plugin to its host through name, description, version and API-range getters, and
 * offers exactly one document operation, created once per plugin instance.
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
        return "8.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * Builds a new one-element array on each call, but it always wraps the same operation instance
     * held in the field below.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{consensusAlignmentOperation};
    }

    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();

}
