/*
 * Registers the Find Duplicates plugin, which supplies exactly one operation,
 * FindDuplicatesOperation. It also declares the plugin's name, description and version, together
 * with the minimum and maximum API versions it supports.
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
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is given as the major number 4, while the minimum is a full
        // version string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new FindDuplicatesOperation() };
    }
}
