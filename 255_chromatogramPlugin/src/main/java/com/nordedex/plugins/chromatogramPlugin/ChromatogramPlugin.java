/*
 * Plugs a chromatogram graph into the host's sequence viewer, and reports its name, description,
 * version and supported API range.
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
        return "2020.0.4";
    }

    /**
     * The upper API bound is a bare major number, unlike the dotted string minimum.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new one-element array with a new factory.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
