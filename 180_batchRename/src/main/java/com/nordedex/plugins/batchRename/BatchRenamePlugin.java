/*
 * Registers one document operation, BatchRenameOperation, with the host plugin framework, and
 * supplies the fixed name, description, help and API-range values that the framework reads for
 * this plugin.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Allows sets of documents to be batch renamed
 */
public class BatchRenamePlugin extends GeneiousPlugin {

    static final String SUMMARY = "Permanently rename sets of documents using the values from another column such as Organism";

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
        return "Northwind Labs";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * The upper bound is given as a bare major number, while the lower bound above is a dotted
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a fresh operation instance on each call and returns it as the array's only entry.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new BatchRenameOperation()};
    }
}
