/*
 * Registers the Batch Rename plugin with the host: its getters report name, description, version
 * and the accepted API range, and getDocumentOperations supplies the rename operations it
 * contributes.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {

    /**
     * getDescription returns its own longer text rather than this constant.
     */
    static final String DESCRIPTION = "Permanently rename sets of documents using the values from another column such as Organism";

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
        return "Example Software Co.";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Only a major version number, unlike the dotted minimum string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call creates two new operations, the second through the boolean constructor.
        return new DocumentOperation[]{new BatchRenameOperation(), new BatchRenameOperation(true)};
    }

    @Override
    public List<String> getDependencies() {
        // Declares no plugin dependencies.
        return Collections.emptyList();
    }

}
