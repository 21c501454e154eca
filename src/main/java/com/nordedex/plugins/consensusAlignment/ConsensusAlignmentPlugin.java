/*
 * Registers consensus alignment as a plugin that offers a single document operation, created once
 * with the plugin and returned on every call to getDocumentOperations.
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
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{operation};
    }

    /**
     * Each plugin instance holds one operation instance.
     */
    DocumentOperation operation = new ConsensusAlignmentOperation();
}
