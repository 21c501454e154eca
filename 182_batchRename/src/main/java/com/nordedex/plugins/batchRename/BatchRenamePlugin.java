/*
 * Registers a plugin whose descriptive strings advertise batch renaming and whose only document
 * operation is a BatchRenameOperation.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class BatchRenamePlugin extends GeneiousPlugin {
    public String getName() {
        return "Batch Rename";
    }

    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    /**
     * Help text is empty, so this plugin supplies no help content.
     */
    public String getHelp() {
       return "";
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "5.4.6";
    }

    public String getMinimumApiVersion() {
        return "4.46";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new one-element array holding a new operation instance, so calls share no
     * instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new BatchRenameOperation()};
    }
}
