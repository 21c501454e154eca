/*
 * Plugin entry point that names the Batch Export feature, gives its description and supported API
 * range, and registers BatchExportOperation as its only document operation. The help text simply
 * reuses the description.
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
        return getDescription();
    }

    public String getVersion() {
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new BatchExportOperation()};
    }
}
