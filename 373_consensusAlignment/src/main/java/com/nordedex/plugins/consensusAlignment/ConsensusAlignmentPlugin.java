/*
 * Declares a plugin that reports its name, description, version and API range, and offers one
 * document operation, a ConsensusAlignmentOperation created once for each plugin instance.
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
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array, but the array always holds the same operation object from
        // the field below.
        return new DocumentOperation[] { operation };
    }

    DocumentOperation operation = new ConsensusAlignmentOperation();
}
