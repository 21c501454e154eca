/*
 * Registers a Geneious plugin that adds one document operation for exporting several documents at
 * once, and reports its name, help text, version and the API range it supports.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Plugin that allows users to export Geneious data in batches.
 */
public class BatchExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Batch Export";
    }

    public String getDescription() {
        return "Export multiple documents at once";
    }

    public String getHelp() {
        // Help reuses the description, so editing getDescription changes both texts.
        return getDescription();
    }

    public String getVersion() {
        return "2026.0.2";
    }

    /**
     * Set minimum and maximum Geneious API compatability.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{new BatchExportOperation()};
    }
}
