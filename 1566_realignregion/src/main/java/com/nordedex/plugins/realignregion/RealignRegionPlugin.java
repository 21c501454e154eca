/*
 * Registers a plugin that offers one document operation, RealignOperation, and reports its name,
 * description, version and supported API range.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class RealignRegionPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Realign Region";
    }

    public String getDescription() {
        return "Religns a region of an existing alignment";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a whole major version, while the minimum below is given as a
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new RealignOperation in a one-element array.
        return new DocumentOperation[] { new RealignOperation() };
    }
}
