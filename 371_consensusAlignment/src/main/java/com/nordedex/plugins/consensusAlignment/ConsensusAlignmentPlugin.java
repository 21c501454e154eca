/*
 * Plugin that declares its name, description, version and API range, and offers one consensus
 * alignment operation.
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

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array, but it always holds the same operation instance.
        return new DocumentOperation[]{consensusAlignmentOperation};
    }

    /**
     * Created once for each plugin object, when that object is constructed.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
