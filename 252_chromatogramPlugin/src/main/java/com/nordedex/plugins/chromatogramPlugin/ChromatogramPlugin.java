/*
 * Declares a host-application plugin whose only contribution is one sequence graph factory, with
 * its name, description, version and supported API range reported as fixed values.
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
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Builds a fresh one-element array holding a new ChromatogramGraphFactory on each call.
     */
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
