/*
 * Describes a batch rename plugin to its host through fixed text and version values, and hands the
 * host two rename operations.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

/**
 * Batch Rename Plug-in
 *
 */
public class BatchRenamePlugin extends GeneiousPlugin {

     static final String DESCRIPTION_SUMMARY = "Permanently rename sets of documents using the values from another column such as Organism";


    public String getName() {
        return "Batch Rename";
    }

    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    public String getHelp() {
        // Help text is empty.
        return "";
    }

    public String getAuthors() {
        return "Example Plugins";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array with two operation instances on every call: one from the no-argument
     * constructor and one constructed with true.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new BatchRenameOperation(), new BatchRenameOperation(true)};
    }

    /**
     * Returns the shared immutable empty list, so the plugin names no dependencies.
     */
    public List<String> getDependencies() {
        return Collections.emptyList();
    }


}
