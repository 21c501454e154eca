/*
 * Registers a plugin with the host framework by reporting its name, description, version and API
 * version range, and offering one document operation, RealignOperation, as its only action.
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
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and a new RealignOperation, so no instance is shared
        // between callers.
        return new DocumentOperation[]{
                new RealignOperation()
        };
    }
}
