/*
 * Registers a plugin that gives a name, description, version and supported API range, and
 * contributes one document operation, FindDuplicatesOperation.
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

    public String getVersion() {return "2027.0.2";}

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new one-element array holding a fresh FindDuplicatesOperation, so
     * separate calls never share an operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new FindDuplicatesOperation()};
    }
}
