/*
 * Registers a Geneious plugin whose one contribution is a chromatogram graph factory for the
 * sequence viewer, along with the name, description, version and supported API range the host
 * reads.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum is a string with a minor part;
        // both are in major version 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Builds a new array and a new factory on each call.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
