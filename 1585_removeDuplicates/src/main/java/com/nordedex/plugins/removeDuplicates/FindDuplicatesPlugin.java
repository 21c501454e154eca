/*
 * Plugin entry point that registers the one Find Duplicates operation and declares its name,
 * description, version and supported API range.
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
        return "5.5.7";
    }

    public String getMinimumApiVersion() {
        return "4.57";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    /**
     * A new operation instance is created on each call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new FindDuplicatesOperation()};
    }
}
