/*
 * Describes a plugin to its host through fixed name, description and version strings, accepted API
 * version bounds, and the one chromatogram graph factory it contributes.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Chromatogram Plugin Class
 */
public class ChromatogramPlugin extends NordedexGeneiousPlugin
{
    public String getName() {
        return "Chromatogram Plugin";
    }


    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a fresh array holding a new factory, so separate callers never share an
        // instance.
        return new SequenceGraphFactory[] {new ChromatogramGraphFactory()};
    }

}
