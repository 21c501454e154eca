/*
 * Exposes Find Duplicates to the host application as a single FindDuplicatesOperation. The other
 * methods return fixed name, description and version values.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Contains a plugin that finds duplicate documents
 */

public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Find Duplicates";
    }

    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new operation instance is created on each call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new FindDuplicatesOperation()};
    }
}
