/*
 * Registers the export-consensus operation with the host application and supplies its name,
 * description, help text and supported API range; description and help both reuse the operation's
 * DESCRIPTION constant.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin {
    public ExportConsensusPlugin() {
        //do nothing
    }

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
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on each call; the operation has no instance fields,
        // so separate instances behave the same.
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
