/*
 * Registers one batch export operation with the host plugin framework and reports the plugin's
 * name, description, help text, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class BatchExportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Batch Export";
    }

    @Override
    public String getDescription() {
        return "Export multiple documents at once";
    }

    @Override
    public String getHelp() {
        // Help text is the description string itself.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance rather than returning a shared one.
        return new DocumentOperation[]{new BatchExportOperation()};
    }

}
