/*
 * Plugin entry point that supplies the host with display text and the accepted plugin API range,
 * and registers two rename operations built from the same class with no declared dependencies.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {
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
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The minimum is a full version string, while the maximum is only a major version number.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Two separate instances are registered, one from the default constructor and one with the
        // boolean flag set to true.
        return new DocumentOperation[]{new BatchRenameOperation(), new BatchRenameOperation(true)};
    }

    @Override
    public List<String> getDependencies() {
        // An empty list declares that no other plugins are needed.
        return Collections.emptyList();
    }
}
