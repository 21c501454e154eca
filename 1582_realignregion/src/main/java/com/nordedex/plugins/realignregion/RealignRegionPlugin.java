/*
 * Registers a plugin that supplies its name and description, declares the API versions it
 * supports, and offers one RealignOperation as its only document operation.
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
        return "2026.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is the integer major version 4, while the minimum is a finer string, so both
        // bounds fall within major version 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new RealignOperation.
        return new DocumentOperation[]{new RealignOperation()};
    }
}
