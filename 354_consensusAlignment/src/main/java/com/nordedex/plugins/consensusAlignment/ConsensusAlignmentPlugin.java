/*
 * Registers the plugin with the host application and exposes its single consensus alignment
 * operation.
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
        return "4.6.5";
    }

    /**
     * The supported API range runs from 4.6 up to major version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
            consensusAlignmentOperation
        };
    }

    /**
     * Created once per plugin instance, so getDocumentOperations returns this same operation each
     * time.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
