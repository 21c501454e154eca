/*
 * Registers the batch rename feature with the host application by reporting fixed name,
 * description, author and version strings and supplying one document operation that does the
 * renaming.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class BatchRenamePlugin extends GeneiousPlugin {
    
    static final String DESCRIPTION = "Permanently rename sets of documents using the values from another column such as Organism";
    public String getName() {
        return "Batch Rename";
    }

    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "11.1.5";
    }

    /**
     * The minimum API version is returned as a string, while the maximum below is an int.
     */
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new BatchRenameOperation on every call, so the array always holds exactly one
     * operation.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new BatchRenameOperation()};
    }
}
