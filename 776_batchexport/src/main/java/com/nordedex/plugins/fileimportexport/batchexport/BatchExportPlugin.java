/*
 * Registers one batch export operation with the plugin host, alongside fixed name, description,
 * help and version values.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class BatchExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Batch Export";
    }

    public String getDescription() {
        return "Export multiple documents at once";
    }

    public String getHelp() {
        // Help text reuses the description, so editing the description also changes the help.
        return getDescription();
    }

    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding one fresh BatchExportOperation.
        return new DocumentOperation[]{new BatchExportOperation()};
    }
}
