/*
 * Describes a plugin by name, description and version, reports the API range it accepts, and
 * offers one document operation for finding duplicate documents.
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
        return "2025.1.3";
    }
    /**
     * The lower API bound is a dotted string, while the upper bound below is a bare int.
     */
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public int getMaximumApiVersion() {
        return 4;
    }



    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array holding a new operation instance.
        return new DocumentOperation[]{new FindDuplicatesOperation()};
    }


}
