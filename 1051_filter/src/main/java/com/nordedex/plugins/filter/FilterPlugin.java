/*
 * Describes a plugin to its host: display name, description, version and the API version range it
 * accepts, plus two document operations, a filter and a sort, which it offers to the host.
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
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new array holding new operation instances on each call, so separate calls never
        // share operation objects.
        return new DocumentOperation[]{
            new FilterOperation(),
            new SortOperation()
        };
    }
}
