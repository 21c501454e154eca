/*
 * Supplies the host with this plugin's name, description, version and API version bounds, and
 * exposes a single sequence graph factory that draws chromatogram graphs.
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
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is a dotted string with a minor part, while the maximum above is a bare major
     * number.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * Each call builds a new array holding a new factory instance.
     */
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
