/*
 * Registers a plugin that supplies two document operations, a FilterOperation and a SortOperation,
 * and reports its name, description, version and supported API version range.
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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Builds new operation instances on every call, so no operation object is shared between
     * callers.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new FilterOperation(), new SortOperation()};
    }
}
