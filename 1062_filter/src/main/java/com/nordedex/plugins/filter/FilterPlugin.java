/*
 * Registers a plugin that supplies two document operations, a filter and a sort, along with its
 * display name, description, version and the range of API versions it declares.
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
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * The maximum is an int major number, while the minimum above is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Creates new operation instances on each call, in filter-then-sort order.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new FilterOperation(), new SortOperation()};
    }
}
