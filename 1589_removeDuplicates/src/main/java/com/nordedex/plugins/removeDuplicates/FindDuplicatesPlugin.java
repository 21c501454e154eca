/*
 * Registers a Geneious plugin whose only contribution is the duplicate-finding document operation,
 * along with the name, description and API version bounds the host reads.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Simple plugin that provides the Find Duplicates Operation.
 */
public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Find Duplicates";
    }

    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new FindDuplicatesOperation, so no operation
        // instance is shared between calls.
        return new DocumentOperation[] {
            new FindDuplicatesOperation()
        };
    }
}
