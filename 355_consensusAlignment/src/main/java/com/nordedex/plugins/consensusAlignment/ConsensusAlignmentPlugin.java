/*
 * Registers the consensus alignment plugin and exposes its only operation. That operation is one
 * ConsensusAlignmentOperation, created when the plugin object is created and returned from every
 * getDocumentOperations call.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/** Allows multiple alignments to be aligned by creating the consensus sequence for each
 *
 */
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
        return "2027.0.0";
    }

    /**
     * Together with getMinimumApiVersion, bounds the host API versions the plugin declares support
     * for.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {alignmentOperation};
    }


    DocumentOperation alignmentOperation = new ConsensusAlignmentOperation();


}
