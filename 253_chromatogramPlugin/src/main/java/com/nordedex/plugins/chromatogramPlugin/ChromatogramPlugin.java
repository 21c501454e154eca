/*
 * Declares a plugin with fixed name, description and version metadata and API version bounds, and
 * contributes one sequence graph factory that draws chromatograms.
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
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a string, unlike the integer maximum above.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new factory instance.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
