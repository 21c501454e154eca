/*
 * Registers a Geneious plugin that offers one document operation, a FindDuplicatesOperation, along
 * with the name, description, version and supported API range the host reads from it.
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
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The upper bound is a bare major number, while the lower bound above is a full version
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance.
        return new DocumentOperation[] {
                new FindDuplicatesOperation()
        };
    }
}
