/*
 * Registers a plugin that reports its name, description and version bounds and exposes one
 * document operation, FindDuplicatesOperation, which supplies the duplicate search.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Provides the Find Duplicates function used to find duplicate documents in local documents.
 *
 */
public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Find Duplicates";
    }

    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array holding a new FindDuplicatesOperation on every call, so separate calls
     * never share an operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new FindDuplicatesOperation()
        };
    }
}
