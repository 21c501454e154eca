/*
 * Registers a plugin that offers two batch rename document operations, along with fixed
 * descriptive text, API version bounds and an empty dependency list.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {

    /**
     * Kept as one constant so getDescription can build on it by appending the Edit menu note,
     * keeping both texts in step.
     */
    static final String SUMMARY = "Permanently rename sets of documents using the values from another column such as Organism";
    public String getName() {
        return "Batch Rename";
    }

    public String getDescription() {
        return SUMMARY + ". Adds \"Batch Rename\" to Edit menu.";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Offers two instances of the same operation class, the second built with its boolean
        // constructor argument set to true.
        return new DocumentOperation[] { new BatchRenameOperation(), new BatchRenameOperation(true) };
    }

    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
