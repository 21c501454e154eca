/*
 * Registers a plugin that supplies one chromatogram graph factory to the sequence viewer, and
 * reports its name, description, version and the API range it supports.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Chromatogram Plugin";
    }

    @Override
    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is given as a string, while the maximum above is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * Each call builds a fresh one-element array holding a new factory.
     */
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
