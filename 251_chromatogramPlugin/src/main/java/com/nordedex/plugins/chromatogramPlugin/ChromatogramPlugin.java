/*
 * Declares a plugin with fixed name, description, version and API bounds, contributing one
 * sequence graph factory, ChromatogramGraphFactory.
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // Maximum is the plain major number 4, while the minimum is a dotted string under the same
        // major version.
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array and a new factory instance.
        return new SequenceGraphFactory[] {new ChromatogramGraphFactory()};
    }
}
