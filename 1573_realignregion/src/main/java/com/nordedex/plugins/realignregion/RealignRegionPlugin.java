/*
 * Declares a plugin to its host by giving its display name, description, version, the API version
 * range it accepts, and its single document operation.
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
        return "11.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string, while the maximum is a plain int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new RealignOperation.
        return new DocumentOperation[]{new RealignOperation()};
    }
}
