/*
 * Registers a plugin whose only document operation is a BatchExportOperation, and supplies the
 * name, description, help text, version and supported API range that the plugin base class
 * exposes.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

@SuppressWarnings("UnusedDeclaration")
public class BatchExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Batch Export";
    }

    public String getDescription() {
        return "Export multiple documents at once";
    }

    public String getHelp() {
        // The help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";        
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new BatchExportOperation()
        };
    }
}
