/*
 * Registers the batch export plugin with the host, giving its name, description and help text, and
 * one BatchExportOperation that provides the actual menu action.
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
        // Help text reuses the description.
        return getDescription();
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call returns a fresh operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new BatchExportOperation() };
    }
}
