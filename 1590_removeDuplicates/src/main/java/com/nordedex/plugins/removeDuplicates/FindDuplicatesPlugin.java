/*
 * Describes a plugin to its host framework through fixed metadata getters and contributes
 * FindDuplicatesOperation as its one document operation, which holds the actual duplicate-finding
 * work.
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
        return "2019.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance, so repeated calls return distinct arrays
        // and objects.
        return new DocumentOperation[]{new FindDuplicatesOperation()};
    }
}
