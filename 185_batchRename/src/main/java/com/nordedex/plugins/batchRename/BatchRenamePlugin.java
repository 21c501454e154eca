/*
 * Registers the Batch Rename plugin with the host application, supplying its descriptive text,
 * supported API range and the one rename operation it contributes.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class BatchRenamePlugin extends GeneiousPlugin {

    /**
     * getDescription reuses this summary and appends the Edit menu note, so the summary wording is
     * kept in one place.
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
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new BatchRenameOperation rather than returning a cached one.
        return new DocumentOperation[]{new BatchRenameOperation()};
    }
}
