/*
 * Describes a plugin to its host by giving its name, a description, a version and API version
 * bounds, and supplies a filter operation and a sort operation.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Document Filter";
    }

    @Override
    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and new operation objects, so two calls never return the
        // same instances.
        return new DocumentOperation[] {
                new FilterOperation(), new SortOperation()
        };
    }

}
