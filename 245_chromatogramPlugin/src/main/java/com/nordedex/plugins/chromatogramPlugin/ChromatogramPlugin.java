/*
 * Plugin descriptor that supplies name, description and version text to the host and registers one
 * chromatogram graph factory so its sequence viewer can draw chromatogram graphs.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin {

    public ChromatogramPlugin() {
    }

    public String getName() {
        return "Chromatogram Plugin";
    }

    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array holding one newly created ChromatogramGraphFactory, so
        // callers never share a factory instance through this method.
        return new SequenceGraphFactory[]{ new ChromatogramGraphFactory()};
    }


}
