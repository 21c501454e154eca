/*
 * Registers the chromatogram graph with Geneious. The plugin reports its name, description,
 * version and supported API range, and hands the host a single ChromatogramGraphFactory that
 * builds the graph.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * A Geneious plugin for displaying Chromatogram graphs
 */
public class ChromatogramPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Chromatogram Plugin";
    }

    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new factory instance is built on each call.
        return new SequenceGraphFactory[] {new ChromatogramGraphFactory()};
    }
}
