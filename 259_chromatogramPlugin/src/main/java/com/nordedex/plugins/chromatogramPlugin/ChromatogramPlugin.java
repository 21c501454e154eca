/*
 * Describes a plugin to the host plugin framework by returning fixed metadata and its supported
 * API version bounds, and supplies the one graph factory that draws chromatograms on the sequence
 * viewer.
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
        return "5.5.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array holding a single ChromatogramGraphFactory, so this plugin
        // contributes exactly one graph source.
        return new SequenceGraphFactory[]{
                new ChromatogramGraphFactory()
        };
    }

}
