/*
 * Describes a Geneious plugin by returning fixed name, description and version strings, and
 * supplies two document operations, one for filtering and one for sorting.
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
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array with new FilterOperation and SortOperation instances, so no
        // operation object is shared between calls.
        return new DocumentOperation[]{
                new FilterOperation(),
                new SortOperation()
        };
    }
}
