/*
 * Describes a document plugin to its host by returning fixed name, description, version and
 * API-version values, and supplies the operations it contributes: one that filters documents and
 * one that sorts them.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Document Filter";
    }

    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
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
        // Each call builds a new array holding new operation instances, so no operation object is
        // shared between calls.
        return new DocumentOperation[] {
            new FilterOperation(),
            new SortOperation()
        };
    }
}
