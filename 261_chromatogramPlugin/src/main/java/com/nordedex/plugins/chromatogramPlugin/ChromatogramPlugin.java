/*
 * Supplies the host plugin framework with this plugin's name, description, version, supported API
 * range and one sequence graph factory, ChromatogramGraphFactory, which draws chromatogram graphs.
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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array holding a new factory, so separate calls never return the
        // same factory instance.
        return new SequenceGraphFactory[] { new ChromatogramGraphFactory() };
    }
}
