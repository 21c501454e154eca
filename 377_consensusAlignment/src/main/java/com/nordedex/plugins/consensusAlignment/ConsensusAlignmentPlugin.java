/*
 * Describes a plugin that offers one document operation, which aligns alignments by their
 * consensus sequences, along with its name, description, version and supported API range.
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
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh array, but it always wraps the same operation object.
        return new DocumentOperation[] { consensusAlignmentOperation };
    }

    /**
     * Created once, when the plugin object is built, and then reused for every request.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
