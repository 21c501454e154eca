/*
 * Registers a batch-rename plugin with the host: the metadata getters return fixed text, and the
 * plugin's only contribution is two instances of the rename operation, one built with the
 * no-argument constructor and one with the flag set to true.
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
        return "Permanently rename sets of documents using the values from another column such as Organism. "
                + "Adds \"Batch Rename\" to Edit menu.";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new pair of operation objects, not shared instances.
        return new DocumentOperation[]{new BatchRenameOperation(), new BatchRenameOperation(true)};
    }

    @Override
    public List<String> getDependencies() {
        // An empty list means the plugin declares no other plugins as prerequisites.
        return Collections.emptyList();
    }
}
