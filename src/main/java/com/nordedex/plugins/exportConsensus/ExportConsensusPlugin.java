/*
 * Registers the plugin with the host, supplying its name, texts, version and supported API range,
 * and exposes ExportConsensusOperation as its only operation.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin  {

    @Override
    public String getName() {
        return "Export Consensus";
    }

    @Override
    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "4.6.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // Together with getMaximumApiVersion, this accepts API 4.6 up to major version 4.
        return "4.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on every call.
        return new DocumentOperation[]{new ExportConsensusOperation()};
    }
}
