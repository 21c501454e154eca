package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Plugin entry point that registers the consensus alignment operation with Geneious; the single
 * operation instance is created with the plugin object.
 */
public class ConsensusAlignmentPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Consensus alignment";
    }

    public String getDescription() {
        return "Align alignments using their consensus sequences";
    }

    public String getVersion() {
        return "9.1.2";
    }

    /**
     * @return the maximum production version of the API that this plugin is compatible with. This should be four (4).
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return the minimum API version required for this plugin.
     */
    public String getMinimumApiVersion() {
        // Passed as a string, unlike the integer maximum.
        return "4.912";
    }

    /**
     * @return Operations to register with the Geneious Pro application.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{consensusAlignmentOperation};
    }

    /**
     * Created once per plugin instance, so every call to getDocumentOperations returns the same
     * operation object.
     */
    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
