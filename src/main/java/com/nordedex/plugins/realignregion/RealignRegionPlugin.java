package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Plugin entry point that exposes a single document operation, RealignOperation.
 */
public class RealignRegionPlugin extends NordedexGeneiousPlugin{
    /**
     * Name of the Plugin.
     *
     * @return Name of the Plugin.
     */
    @Override
    public String getName() {
        return "Realign Region";
    }

    /**
     * Description of the Plugin.
     */
    @Override
    public String getDescription() {
        return "Religns a region of an existing alignment";
    }

    /**
     * @return The version of the plugin.
     */
    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    /**
     * The maximum API version supported by the plugin.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version required by this plugin.
     */
    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string, unlike the integer maximum, and its major part matches
        // the maximum of 4.
        return "4.202602";
    }


    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new RealignOperation, so no operation instance is
        // shared between calls.
        return new DocumentOperation[] {
                new RealignOperation()
        };
    }

}
