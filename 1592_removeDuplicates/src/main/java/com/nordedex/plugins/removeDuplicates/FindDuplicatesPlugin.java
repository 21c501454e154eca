/*
 * Describes a plugin through overrides of its base class, giving a display name, description,
 * version and supported API range, and exposes one document operation, a FindDuplicatesOperation.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Find Duplicates";
    }

    @Override
    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * The maximum is an int major number, while the minimum is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation object is built on every call, so callers never share one instance.
        return new DocumentOperation[] {new FindDuplicatesOperation()};
    }
}
