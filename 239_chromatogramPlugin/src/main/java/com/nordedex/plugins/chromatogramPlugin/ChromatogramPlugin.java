/*
 * Registers the chromatogram graph with the host, giving its name, description and API version
 * bounds, and supplies one ChromatogramGraphFactory.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin {
    public String getName(){
        return "Chromatogram Plugin";
    }

    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    public String getVersion(){
        return "3.0.6";
    }

    public String getMinimumApiVersion(){
        return "3.2";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new factory instance is created on every call.
        return new SequenceGraphFactory[]{
                new ChromatogramGraphFactory()
        };
    }
}
