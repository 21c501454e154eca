/*
 * Registers the export-consensus operation with the host as the plugin's only document operation.
 * It reports the plugin's name and version and its supported API range. Its description and help
 * both reuse the operation's DESCRIPTION text.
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
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new operation instance is built on each call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ExportConsensusOperation()
        };
    }
}
