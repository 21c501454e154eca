/*
 * Describes a plugin to its host framework by supplying a display name, description, version,
 * supported API version bounds, and two document operations, one for filtering documents and one
 * for sorting them.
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
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds fresh FilterOperation and SortOperation instances rather than returning
        // cached ones.
        return new DocumentOperation[] {
                new FilterOperation(),
                new SortOperation()
        };
    }
}
