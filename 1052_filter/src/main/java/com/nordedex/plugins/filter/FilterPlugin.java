/*
 * Declares a plugin called "Document Filter" whose only document operation is a FilterOperation,
 * alongside the name, description, version and supported API range it reports.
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
        return "5.4.4";
    }

    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array holding a new FilterOperation, so no two
        // callers get the same array.
        DocumentOperation[] operations = new DocumentOperation[1];
        operations[0] = new FilterOperation();
        return operations;
    }
}
