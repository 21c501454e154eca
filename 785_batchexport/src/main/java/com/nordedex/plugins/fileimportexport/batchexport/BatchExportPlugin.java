/*
 * Registers a plugin named "Batch Export" that offers a single document operation, a
 * BatchExportOperation, along with fixed version and API-version limits and help text taken from
 * the description.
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
        // The help text is the description string, so editing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[] { new BatchExportOperation() };
    }
}
