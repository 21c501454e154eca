/*
 * Registers a plugin that offers one document operation, a BatchExportOperation, for exporting
 * several documents at once, and supplies its name, description, help text and supported API
 * version range.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Exporting multiple documents to files. 
 */
public class BatchExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Batch Export";
    }

    public String getDescription() {
        return "Export multiple documents at once";
    }

    public String getHelp() {
        // The help text is the description itself, so editing getDescription changes both.
        return getDescription(); 
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance.
        return new DocumentOperation[] {
                new BatchExportOperation()
        };
    }
}
