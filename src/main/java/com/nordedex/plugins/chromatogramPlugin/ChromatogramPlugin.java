package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin {
    /**
     * @return the name of the plug-in.
     */
    public String getName() {
        return "Chromatogram Plugin";
    }

    /**
     * @return a brief description of what the plug-in does.
     */
    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    /**
     * @return the version of the plug-in as a string.
     */
    public String getVersion() {
        return "5.6.2";
    }

    /**
     * The maximum is an int major version while the minimum is a dotted string, so this plug-in
     * loads only from API 4.62 up to any later 4.x release.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // A new factory array is built on every call, so callers never share or alter a stored
        // instance.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }

}
