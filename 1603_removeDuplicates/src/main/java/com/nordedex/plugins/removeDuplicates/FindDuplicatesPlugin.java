/*
 * Supplies the host with this plugin's fixed name, description, version and supported API range,
 * and offers one document operation, a new FindDuplicatesOperation.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * @noinspection UnusedDeclaration, UnusedDeclaration
 */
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
        return "2025.2.2";
    }

    /**
     * The minimum is returned as a dotted string but the maximum as a bare int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance, so no instance is shared between calls.
        return new DocumentOperation[]{
                new FindDuplicatesOperation()
        };
    }
}
