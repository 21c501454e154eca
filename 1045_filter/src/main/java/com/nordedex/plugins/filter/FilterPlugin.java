/*
 * Registers the plugin with the host and supplies its two document operations: a field-based
 * filter and a sort. The other getters return fixed identifying text and API bounds.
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
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds new operation instances rather than reusing shared ones.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new FilterOperation(),
                new SortOperation()
        };
    }
}
