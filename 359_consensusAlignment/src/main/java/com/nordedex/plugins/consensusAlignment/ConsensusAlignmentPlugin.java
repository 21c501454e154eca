/*
 * Registers one consensus alignment operation with the host, along with the plugin's name,
 * description and supported API version range.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new array is built on each call, but it holds the instance stored in the operation
        // field.
        return new DocumentOperation[] { operation };
    }

    /**
     * Created once per plugin object.
     */
    DocumentOperation operation = new ConsensusAlignmentOperation();
}
