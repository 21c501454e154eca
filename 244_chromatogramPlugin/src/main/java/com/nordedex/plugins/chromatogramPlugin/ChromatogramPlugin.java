/*
 * Registers a plugin that contributes a chromatogram graph factory to the host's sequence viewer,
 * and reports its name, description, version and supported API range to the host.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new one-element array holding a fresh factory instance.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
    
}
