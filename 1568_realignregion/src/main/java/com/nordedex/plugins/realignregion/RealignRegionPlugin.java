/*
 * Describes the realign-region plugin to its host by name, description, version and supported API
 * range, and offers a single RealignOperation as its only document operation.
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
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string holding a finer-grained version than the maximum's plain
     * integer 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A fresh array and operation instance are built on every call.
        return new DocumentOperation[] {
                new RealignOperation()
        };
    }
}
