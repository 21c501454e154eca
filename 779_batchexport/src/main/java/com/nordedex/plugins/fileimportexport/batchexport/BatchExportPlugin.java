/*
 * Supplies the host with this plugin's name, description, help, version and supported API range,
 * and exposes one BatchExportOperation as its only document operation.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class BatchExportPlugin extends NordedexGeneiousPlugin {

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
        return "2025.2.1";
    }

    /**
     * @return
     *      The Major.Minor version of the minimum API version this plugin can run on.
     */
    @Override
    public String getMinimumApiVersion() {return "4.202521"; }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is only the major number 4, which matches the major part of the minimum
        // "4.202521".
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[] {new BatchExportOperation()};
    }
}
