/*
 * Registers a dotplot document viewer with the host plugin framework, giving its name,
 * description, version and supported API range, and takes its viewers from the EMBOSS dotplot
 * factory.
 */
package com.nordedex.plugins.dotplot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.emboss.dotplot.DotplotViewerFactory;

public class DotplotPlugin extends NordedexGeneiousPlugin
{
    public String getName() {
        return "Basic Dotplot View";
    }

    public String getDescription() {
        return "Provides a graphical view of a pair of sequences. This plugin has been superseded by a new dotplot, " +
                "which is part of the EMBOSS tools plugin.";
    }

    public String getVersion() {
        return "5.4.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories()
    {
        // The viewers are built entirely by the EMBOSS dotplot factory.
        return DotplotViewerFactory.createFactories();
    }

    /**
     * A string rather than an int like the maximum, so it can carry a minor version.
     */
    public String getMinimumApiVersion()
    {
        return "4.44";
    }
}
