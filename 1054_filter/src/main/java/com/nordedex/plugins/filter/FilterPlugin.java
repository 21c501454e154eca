/*
 * Registers the document filter plugin with the host, giving its display name, description, plugin
 * version and supported API range, and exposing a single FilterOperation that does the filtering.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Document Filter";
    }

    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
    }

    public String getVersion() {
        return "5.5.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * The maximum is a whole major number as an int, while the minimum above is a string that also
     * has a minor part.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new FilterOperation, so the array always holds exactly one operation.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new FilterOperation()};
    }
}
