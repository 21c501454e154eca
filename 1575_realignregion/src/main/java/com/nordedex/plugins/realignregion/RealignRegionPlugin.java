/*
 * Registers a Geneious plugin that offers a single document operation, RealignOperation, and
 * reports its name, description, version and supported API range.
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
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower API bound is returned as a string, while the upper bound is an integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new RealignOperation()};
    }
}
