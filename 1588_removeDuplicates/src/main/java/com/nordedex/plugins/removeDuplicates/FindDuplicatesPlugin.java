/*
 * Describes a plugin to the host with a name, description, version and API range, and supplies one
 * document operation, FindDuplicatesOperation, which does the duplicate search.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Find Duplicates";
    }

    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * The maximum is a bare major number, 4, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance.
        return new DocumentOperation[]{
                new FindDuplicatesOperation()
        };
    }
}
