/*
 * Registers a Batch Export plugin that offers a single document operation, a BatchExportOperation,
 * and reports its name, description, version and accepted API versions.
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
        // Help text reuses the description, so editing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new BatchExportOperation instance instead of reusing one.
        return new DocumentOperation[] {
                new BatchExportOperation()
        };
    }
}
