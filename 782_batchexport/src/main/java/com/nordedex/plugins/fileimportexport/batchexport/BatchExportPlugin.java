/*
 * Declares a plugin whose only document operation is a new BatchExportOperation, and returns its
 * name, description, help text and API version bounds as fixed values.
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
        // Help reuses the description, so editing getDescription changes both texts.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare int, while the minimum is a dotted string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance.
        return new DocumentOperation[]{
                new BatchExportOperation()
        };
    }
}
