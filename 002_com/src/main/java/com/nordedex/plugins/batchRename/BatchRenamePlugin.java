/*
 * Plugin entry point that names and describes the batch rename feature, states the API versions it
 * supports and supplies one BatchRenameOperation.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class BatchRenamePlugin extends GeneiousPlugin
{
    /**
     * BatchRenameOperation reuses this text for its menu action, so the action and the plugin
     * description stay consistent.
     */
    static final String SUMMARY = "Permanently rename sets of documents using the values from another column such as Organism";
    public String getName()
    {
        return "Batch Rename";
    }

    public String getDescription()
    {
        return SUMMARY + ". Adds \"Batch Rename\" to Edit menu.";
    }

    public String getHelp()
    {
        return "";
    }

    public String getAuthors()
    {
        return "Nordedex Ltd.";
    }

    public String getVersion()
    {
        return "9.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations()
    {
        // Each call creates a fresh operation instance.
        DocumentOperation op = new BatchRenameOperation();
        return new DocumentOperation[]{op};
    }
}
