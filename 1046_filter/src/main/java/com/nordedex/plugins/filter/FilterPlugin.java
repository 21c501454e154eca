/*
 * Registers the document filter as a plugin, supplying its name, description, version strings and
 * API version bounds, and one new FilterOperation as its only document operation.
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
        return "4.7.5";
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new FilterOperation() };
    }
}
