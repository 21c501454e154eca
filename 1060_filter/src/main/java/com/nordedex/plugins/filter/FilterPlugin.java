/*
 * Registers a plugin that supplies a filter operation and a sort operation to its host, along with
 * its name, description, version and the API version range it declares.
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
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds new operation instances on each call, filter first then sort.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new FilterOperation(), new SortOperation()};
    }
}
