/*
 * Describes a plugin to the host application: its name, description, version, supported API range
 * and one document operation, a RealignOperation.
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
        return "2021.0.3";
    }

    /**
     * The maximum is a plain major number while the minimum is a finer-grained string; together
     * they bound the host API versions this plugin declares.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Each call builds a new array holding a new RealignOperation.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new RealignOperation()};
    }

}
