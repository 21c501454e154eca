/*
 * Supplies the Batch Rename plugin's display text, help text, author and version strings, and API
 * version bounds to the host framework. It also hands over two BatchRenameOperation instances that
 * differ only in which constructor builds them. It declares no dependencies.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class BatchRenamePlugin extends GeneiousPlugin {

    /**
     * Package-private so other classes in this package can reuse the wording; getDescription
     * extends it.
     */
    static final String SHORT_DESCRIPTION = "Permanently rename sets of documents using the values from another column such as Organism";

    @Override
    public String getName() {
        return "Batch Rename";
    }

    @Override
    public String getDescription() {
        return SHORT_DESCRIPTION + ". Adds \"Batch Rename\" to Edit menu.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Sample Software";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a full version string, while the maximum below is an int.
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The second operation is the only one given the boolean constructor argument, set to
        // true.
        return new DocumentOperation[] {
                new BatchRenameOperation(),
                new BatchRenameOperation(true)
        };
    }

    @Override
    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
