/*
 * Describes a plugin to its host with a display name, description, version and supported API
 * range, and exposes one document operation that aligns alignments by their consensus sequences.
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
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new array on each call, but it always wraps the same operation instance held by
        // this plugin.
        return new DocumentOperation[] { operation};
    }

    /**
     * Created once when the plugin is constructed.
     */
    DocumentOperation operation = new ConsensusAlignmentOperation();
}
