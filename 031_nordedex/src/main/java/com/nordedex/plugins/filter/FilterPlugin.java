/*
 * Registers the filter as a plugin that exposes a single FilterOperation and reuses its
 * description, so the two texts stay the same.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Document Filter";
    }

    public String getDescription() {
        return FilterOperation.DESCRIPTION;
    }

    public String getVersion() {
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new operation instance is created on each call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new FilterOperation()
        };
    }
}
