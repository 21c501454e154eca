/*
 * Describes a plugin to the host application: its name, description, author, version bounds,
 * dependencies and the document operations it adds.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {
    static final String SUMMARY = "Permanently rename sets of documents using the values from another column such as Organism";

    public String getName() {
        return "Batch Rename";
    }

    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    /**
     * Returns an empty string, so the plugin supplies no help text.
     */
    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Example Software";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        // Unlike the minimum, which is a string, the maximum is returned as the int 4.
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Two variants are offered: one from the no-argument constructor and one built with true.
        return new DocumentOperation[]{new BatchRenameOperation(), new BatchRenameOperation(true)};
    }

    /**
     * The empty list declares no dependencies.
     */
    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
