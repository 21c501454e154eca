/*
 * Registers the realign-region plugin with the host, declares the API versions it supports, and
 * exposes RealignOperation as its single document operation.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call creates a new RealignOperation; it holds no instance fields, so any instance
        // behaves the same.
        return new DocumentOperation[] {
                new RealignOperation()
        };
    }

}
