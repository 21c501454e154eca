/*
 * Describes a plugin to its host application: fixed name and description text, help text that
 * reuses the description, version strings, a supported API version range and a single document
 * operation.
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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new BatchExportOperation, so separate callers
        // never get the same instance.
        return new DocumentOperation[]{new BatchExportOperation()};
    }
}
