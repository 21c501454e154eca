/*
 * Declares one consensus alignment document operation to the host plugin framework, along with the
 * plugin's name, description, version and supported API version range.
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
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Wraps the operation field's existing instance rather than building a new operation on
        // each call.
        return new DocumentOperation[] {
                operation
        };
    }
    /**
     * Created once when the plugin object is constructed, so the field is already set before
     * getDocumentOperations reads it.
     */
    DocumentOperation operation = new ConsensusAlignmentOperation();
}
