/*
 * Registers one document filtering operation with the host plugin framework, together with its
 * display name, description, version and supported API range.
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
        return "5.4.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    /**
     * The upper API bound is a bare major number, unlike the dotted minimum version string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh FilterOperation inside a one-element array.
        return new DocumentOperation[] {new FilterOperation()};
    }
}
