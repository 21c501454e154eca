/*
 * Gives the host the plugin's fixed name, description, help text and version strings, and supplies
 * one ExportConsensusOperation as its only document operation.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
* The main entry point for plugins that are bundles in a jar
*/
public class ExportConsensusPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Export Consensus";
    }

    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    public String getVersion() {
        return "11.0.5";
    }

    /**
     * The minimum API version is a string, while the maximum below is a bare integer.
     */
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a new operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ExportConsensusOperation(),
        };
    }

}
