/*
 * Registers a plugin that contributes a single document operation, RealignOperation. It also
 * reports the plugin's name, description and version, and the range of API versions it accepts.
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
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * Returns the only operation, creating a new instance on each call.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new RealignOperation()
        };
    }
}
