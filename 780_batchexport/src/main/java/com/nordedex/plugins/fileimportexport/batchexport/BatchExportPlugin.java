/*
 * Supplies the host plugin framework with this plugin's name, description, help, version and
 * accepted API range, and exposes one batch-export document operation.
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
        // Help reuses the description, so editing getDescription changes both.
        return getDescription();
    }
    
    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation, and the returned array holds exactly one element.
        DocumentOperation batchExportOperation = new BatchExportOperation();
        return new DocumentOperation[] {batchExportOperation};
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int, while the minimum above is a string.
        return 4;
    }
}
