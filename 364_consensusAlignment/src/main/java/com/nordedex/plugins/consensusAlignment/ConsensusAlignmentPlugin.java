/*
 * Registers one document operation, a ConsensusAlignmentOperation, with the plugin framework, and
 * supplies the plugin's name, description, version and supported API range.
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string, while the maximum is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { consensusAlignmentOperation };
    }

    /**
     * Set once when the plugin is constructed; getDocumentOperations wraps this field in a new
     * one-element array on each call.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();

}
