/*
 * Registers a plugin called Find Duplicates with the host application. It reports the plugin's
 * name, description, version and supported API range, and supplies one document operation,
 * FindDuplicatesOperation, which does the search.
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
        return "5.5.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, and the array always holds exactly one entry.
        return new DocumentOperation[] {new FindDuplicatesOperation()};
    }
}
