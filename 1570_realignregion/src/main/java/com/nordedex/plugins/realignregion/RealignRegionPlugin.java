/*
 * Describes a plugin to its host: display name, description, version and the API versions it
 * supports. It offers a single document operation, RealignOperation, which does the realigning.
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
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and a new RealignOperation, so no operation instance is
        // shared between calls.
        return new DocumentOperation[]{
                new RealignOperation()
        };
    }
}
