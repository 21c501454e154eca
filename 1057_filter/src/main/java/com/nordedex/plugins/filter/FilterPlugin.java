/*
 * Describes a plugin to its host through fixed name, description, version and API-range strings,
 * and supplies two document operations.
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
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major version, while the minimum is a dotted string; both carry
        // major version 4.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding new operation instances, listed filter first, then
        // sort.
        return new DocumentOperation[]{new FilterOperation(), new SortOperation()};
    }
}
