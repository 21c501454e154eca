/*
 * Describes a plugin to its host through name, description, version and supported API range, and
 * hands the host two document operations, FilterOperation and SortOperation.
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding fresh instances, with FilterOperation first and
        // SortOperation second, so no operation object is shared between calls.
        return new DocumentOperation[] {
                new FilterOperation(),
                new SortOperation()
        };
    }
}
