/*
 * Describes a plugin to its host by name, description, version and the range of API versions it
 * accepts, and supplies the filtering it does as one document operation.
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
        return "4.6.5";
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    /**
     * Builds a new FilterOperation on each call, so no instance is shared between calls.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new FilterOperation() };
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
