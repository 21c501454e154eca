/*
 * Registers one document operation for finding duplicate documents and reports the plugin's fixed
 * name, description, version and API-version bounds.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {

    // Constants - Plugin metadata
    private static final String PLUGIN_NAME = "Find Duplicates";
    private static final String PLUGIN_DESCRIPTION = "Provides the Find Duplicates function for finding duplicate documents in local documents";
    private static final String PLUGIN_VERSION = "2026.0.1";
    private static final String MINIMUM_API_VERSION = "4.202601";
    /**
     * Held as a plain major number, unlike the dotted minimum string above.
     */
    private static final int MAXIMUM_API_VERSION = 4;

    public String getName() {
        return PLUGIN_NAME;
    }

    public String getDescription() {
        return PLUGIN_DESCRIPTION;
    }

    public String getVersion() {
        return PLUGIN_VERSION;
    }

    public String getMinimumApiVersion() {
        return MINIMUM_API_VERSION;
    }

    public int getMaximumApiVersion() {
        return MAXIMUM_API_VERSION;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a fresh operation instance; this is the only
        // operation the plugin exposes.
        return new DocumentOperation[]{new FindDuplicatesOperation()};
    }
}
