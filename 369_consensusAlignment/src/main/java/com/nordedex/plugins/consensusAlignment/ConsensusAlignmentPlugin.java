/*
 * Registers a single document operation with the plugin host, along with a fixed name,
 * description, plugin version and the API version range it accepts.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ConsensusAlignmentPlugin extends NordedexGeneiousPlugin{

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
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a String, while the maximum is an int.
     */
    @SuppressWarnings({"RedundantMethodOverride"})
    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array, but it always holds the same operation object created with
        // this plugin.
        return new DocumentOperation[]{consensusAlignmentOperation};
    }

    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
