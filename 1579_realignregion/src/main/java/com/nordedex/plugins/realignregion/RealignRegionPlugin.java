/*
 * Describes a Geneious plugin by its name, description, version and supported API range, and
 * supplies exactly one document operation, a RealignOperation.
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
        return "2026.1.2";
    }

    /**
     * The maximum API version is given as an int, while the minimum comes back as a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new RealignOperation instead of returning a shared instance.
        return new DocumentOperation[]{
                new RealignOperation()
        };
    }
}
