/*
 * Registers a plugin with the host application that gives its name, description and version,
 * states the range of plugin API versions it accepts, and supplies one factory for chromatogram
 * graphs in the sequence viewer.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin{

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
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array holding a new factory, so no factory instance is shared
        // between callers.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }

}
