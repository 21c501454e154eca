/*
 * Describes the plugin to the host application, giving its name, text, version and supported API
 * range, and supplies its two rename operations. The host calls these getters; the class keeps no
 * state.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {
    static final String SUMMARY = "Permanently rename sets of documents using the values from another column such as Organism";

    @Override
    public String getName() {
        return "Batch Rename";
    }

    @Override
    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as " +
                "Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Example Plugins Ltd.";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";   // required API version for plugin to work.
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, 4, which matches the leading part of the minimum
        // string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Two instances are registered: one from the no-argument constructor and one built with
        // true.
        return new DocumentOperation[] {
                new BatchRenameOperation(),
                new BatchRenameOperation(true),
        };
    }

    @Override
    public List<String> getDependencies() {
        // An empty list declares that the plugin needs no other plugins.
        return Collections.emptyList();
    }
}
