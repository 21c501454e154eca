/*
 * Registers the consensus alignment operation with the host application and declares the plugin's
 * name, description, version and supported API range. getDocumentOperations returns the single
 * ConsensusAlignmentOperation instance held in the operation field.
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
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{operation};
    }

    DocumentOperation operation = new ConsensusAlignmentOperation();
}
