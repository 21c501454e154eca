/*
 * Registers one document operation, FindDuplicatesOperation, and reports this plugin's name,
 * description, version and supported API range to the host.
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
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The maximum is a plain major-version int, while the minimum above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new FindDuplicatesOperation(),
        };
    }
}
