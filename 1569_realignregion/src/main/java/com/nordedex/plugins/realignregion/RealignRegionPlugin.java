/*
 * Declares plugin metadata (name, description, version and supported API range) and exposes one
 * document operation, RealignOperation, as the plugin's only action.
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
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a fresh RealignOperation instance, so callers never
        // share the same array or operation object.
        return new DocumentOperation[] { new RealignOperation() };
    }
}
