/*
 * Registers the batch-rename plugin with the host application by supplying its name, description,
 * author, version and API bounds, and hands back two rename operations for the host to add to its
 * menus.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {
    static final String DESCRIPTION = "Permanently rename sets of documents using the " +
        "values from another column such as Organism";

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
        return "Example Plugin Authors";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    /**
     * The lower API bound is a dotted version string, while the upper bound below is a bare major
     * number.
     */
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds two new operations, one from the no-argument constructor and one built
        // with true.
        return new DocumentOperation[] { new BatchRenameOperation(), new BatchRenameOperation(true) };
    }

    @Override
    public List<String> getDependencies() {
        // The list is empty, so this plugin names no other plugins it relies on.
        return Collections.emptyList();
    }
}
