/*
 * Registers the chromatogram graph with the host plugin framework. It reports the plugin's name,
 * description, version and supported API range, and supplies one ChromatogramGraphFactory whose
 * graphs draw the traces.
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
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] { new ChromatogramGraphFactory() };
    }
}
