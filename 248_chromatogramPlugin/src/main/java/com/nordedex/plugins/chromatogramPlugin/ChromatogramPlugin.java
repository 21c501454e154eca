/*
 * Describes a plugin by name, description, version and supported API range, and supplies a single
 * sequence graph factory.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Chromatogram Plugin";
    }

    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    public String getVersion() {
        return "9.1.8";
    }

    /**
     * The upper bound is an int major number, while the lower bound below is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new one-element array with a new factory instance.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
