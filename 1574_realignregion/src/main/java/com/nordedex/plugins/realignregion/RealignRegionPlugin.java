/*
 * Registers one document operation, RealignOperation, with the host plugin framework and supplies
 * the plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class RealignRegionPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Realign Region";
    }

    @Override
    public String getDescription() {
        return "Religns a region of an existing alignment";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is a string with a minor part, while the upper bound is only a major
     * number.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * Each call creates a new RealignOperation instance.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new RealignOperation() };
    }
}
