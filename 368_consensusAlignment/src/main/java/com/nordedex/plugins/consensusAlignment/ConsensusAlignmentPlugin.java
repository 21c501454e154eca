/*
 * Registers one document operation with the host plugin framework, along with a display name,
 * description and supported API version range; the operation object is built once, when the plugin
 * is constructed.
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
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array around the same field value.
        return new DocumentOperation[] { operation };
    }
    DocumentOperation operation = new ConsensusAlignmentOperation();
}
