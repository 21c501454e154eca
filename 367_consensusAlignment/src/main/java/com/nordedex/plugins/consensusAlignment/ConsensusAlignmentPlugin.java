/*
 * Supplies the plugin's name, description, version and supported API range, and offers one
 * document operation, a ConsensusAlignmentOperation created once per plugin instance.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ConsensusAlignmentPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Consensus alignment";
    }

    public String getDescription() {
        return "Align alignments using their consensus sequences";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion(){
        return "4.202522";
    }

    /**
     * Each call builds a new array, but it always holds that same operation instance from the
     * field.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                operation
        };
    }

    DocumentOperation operation = new ConsensusAlignmentOperation();
}
