/*
 * Plugin descriptor that gives the host its display name, description, version and supported API
 * range, and contributes a single batch export document operation.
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

    /**
     * Help text reuses the description, so editing the description changes both.
     */
    public String getHelp() {
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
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
