/*
 * Describes a sequence-viewer plugin to its host, giving its name, description, version and
 * supported API range, and supplies one chromatogram graph factory.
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
        return "2027.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a string, while the maximum above is an int.
     */
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new array holding a fresh factory.
        return new SequenceGraphFactory[] {new ChromatogramGraphFactory()};
    }
}
