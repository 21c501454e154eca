/*
 * Plugin entry point that describes the batch rename feature and supplies its operations to the
 * host.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {

    static final String OPERATION_DESCRIPTION = "Permanently rename sets of documents using the values from another column such as Organism";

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
        return "Example Labs";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Two instances are registered: the default one appears in the Edit menu, while the one
        // built with true stays out of the menu and uses its own unique id.
        return new DocumentOperation[]{ new BatchRenameOperation(), new BatchRenameOperation(true)};
    }

    public List<String> getDependencies() {
        return Collections.emptyList();
    }

}
