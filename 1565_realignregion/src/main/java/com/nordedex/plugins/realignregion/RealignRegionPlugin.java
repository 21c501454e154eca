/*
 * Declares a plugin for the host application that exposes a single document operation,
 * RealignOperation, along with its name, description, version and supported API range.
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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a bare major number, while the lower bound below is a dotted
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }
    
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh array holding a new RealignOperation instance.
        return new DocumentOperation[]{
                new RealignOperation()
        };
    }
}
