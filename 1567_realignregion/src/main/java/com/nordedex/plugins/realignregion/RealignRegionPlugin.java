/*
 * Describes a plugin to the host framework, giving its display name, description, version and API
 * version bounds, and offers one document operation, RealignOperation, that does the actual work.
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
        return "9.1.8";
    }


    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a fresh RealignOperation on each call, so callers never share an operation
        // instance.
        return new DocumentOperation[] { new RealignOperation() };
    }
}
