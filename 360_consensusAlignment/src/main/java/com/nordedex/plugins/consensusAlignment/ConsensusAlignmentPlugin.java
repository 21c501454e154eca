/*
 * Describes a plugin to its host and offers one document operation, created once per plugin object
 * and kept in a field.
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
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array but holds the same operation object, so state kept in that
        // operation lasts across calls.
        return new DocumentOperation[] {consensusAlignmentOperation};
    }

    /**
     * Field initializer runs on construction, before any caller can reach getDocumentOperations.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
