/*
 * Registers a bulk document-rename plugin with the Geneious plugin framework. It supplies its
 * name, description and supported API range as fixed values, and hands the framework the rename
 * operations that do the actual work. It declares no dependencies on other plugins.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

/**
 * A plugin for renaming documents in bulk.
 *
 */
public class BatchRenamePlugin extends GeneiousPlugin{
    static final String SUMMARY = "Permanently rename sets of documents using the values from another column such as Organism";

    public String getName() {
        return "Batch Rename";
    }

    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as Organism. " +
                "Adds \"Batch Rename\" to Edit menu.";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Acme Plugin Works";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        // Together with the minimum, this limits the plugin to major API version 4.
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Two separate operations are returned: one built with the default constructor and one
        // built with the true flag.
        return new DocumentOperation[] { new BatchRenameOperation(), new BatchRenameOperation(true)};
    }

    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
