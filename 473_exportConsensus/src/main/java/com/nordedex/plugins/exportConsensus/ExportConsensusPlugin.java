/*
 * Registers the consensus-export operation with the host application. The plugin's description and
 * help text both reuse the operation's DESCRIPTION constant.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Export Consensus";
    }

    public String getDescription() {
        return ExportConsensusOperation.DESCRIPTION;
    }

    public String getHelp() {
        return ExportConsensusOperation.DESCRIPTION;
    }


    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, and this plugin offers no other operation.
        return new DocumentOperation[] { new ExportConsensusOperation() };
    }

}
