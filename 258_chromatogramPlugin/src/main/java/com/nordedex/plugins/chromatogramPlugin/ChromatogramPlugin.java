/*
 * Registers a plugin with the host that reports fixed name, description, version and API-range
 * values and contributes one sequence graph factory.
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
        return "8.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower bound is a dotted string, while the upper bound above is a bare integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a fresh one-element array holding a new factory instance.
        return new SequenceGraphFactory[] { new ChromatogramGraphFactory() };
    }
}
