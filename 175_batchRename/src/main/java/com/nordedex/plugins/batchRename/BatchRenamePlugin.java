/*
 * Registers the Batch Rename plugin and supplies its name, description and API version range.
 * getDocumentOperations returns two BatchRenameOperation instances, an Edit-menu one and a
 * programmatic one without a menu entry, which differ only in their unique id. The plugin declares
 * no dependencies on other plugins.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {
    static final String OPERATION_DESCRIPTION = "Permanently rename sets of documents using the values from another column such as Organism";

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
        return "Acme Plugin Works";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @SuppressWarnings({"unchecked", "Convert2Diamond"})
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new pair is created on each call. The programmatic instance lets code run the
        // operation through its separate id without showing a menu item.
        return new DocumentOperation[]{
                new BatchRenameOperation(),
                new BatchRenameOperation(true)
        };
    }

    @Override
    public List<String> getDependencies() {
        return Collections.emptyList();
    }

}
