/*
 * Describes a Geneious plugin that offers exactly one document operation, RealignOperation, and
 * reports its name, description, version and the range of API versions it declares.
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
        return "2026.1.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array whose only entry is a new realign operation.
        return new DocumentOperation[]{
                new RealignOperation()
        };
    }
}
