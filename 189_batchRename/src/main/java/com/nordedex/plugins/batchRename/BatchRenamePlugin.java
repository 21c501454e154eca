/*
 * Registers the batch-rename feature with the host application: the overridden getters supply its
 * name, description, authorship and version, declare the API range it supports, and hand over the
 * rename operations it adds.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {


    static final String SHORT_DESCRIPTION = "Permanently rename sets of documents using the values from another column such as Organism";
    @Override
    public String getName() {
        return "Batch Rename";
    }

    @Override
    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Example Labs";
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    /**
     * The minimum is a dotted version string, while the maximum below is a bare integer major
     * version.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202522";

    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Two separate operation instances are registered, one built with the no-argument constructor
     * and one built with true.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new BatchRenameOperation(),
                new BatchRenameOperation(true),
        };
    }

    /**
     * An empty list declares no other plugins as required.
     */
    @Override
    public List<String> getDependencies() {
        return Collections.emptyList();
    }


}
