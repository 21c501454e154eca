/*
 * Registers the plugin with the host by supplying its name, description, version, supported API
 * version range and its one document operation.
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
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a whole number, while the minimum below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new RealignOperation.
        return new DocumentOperation[] {new RealignOperation()};
    }
}
