/*
 * Describes the plugin to its host through name, description, version and supported API range, and
 * offers one document operation, a RealignOperation, through which all its work runs.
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
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh RealignOperation, so callers never share one instance.
        return new DocumentOperation[]{new RealignOperation()};
    }
}
