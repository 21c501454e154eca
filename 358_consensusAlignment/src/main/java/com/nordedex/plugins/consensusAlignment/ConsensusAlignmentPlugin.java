/*
 * Registers one consensus-alignment document operation with the host plugin framework, along with
 * the plugin's name, description, version and supported API range.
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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array, but it always holds the same operation instance.
        return new DocumentOperation[]{operation};
    }

    /**
     * Created once per plugin instance, when the plugin is constructed.
     */
    DocumentOperation operation = new ConsensusAlignmentOperation();

}
