/*
 * Declares a plugin that reports its name, description, version and supported API range, and gives
 * the host one chromatogram document viewer factory, built with this plugin.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin
{
    public String getName()
    {
        return "Chromatogram Viewer";
    }

    public String getDescription()
    {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion()
    {
        return "2027.0.2";
    }

	public String getMinimumApiVersion() {
        return "4.202702";
    }

	/**
	 * The maximum is a whole number, while the minimum is a dotted string.
	 */
	public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new array and factory are created on each call.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {return new DocumentViewerFactory[]{new ChromatogramDocumentViewerFactory(this)};}
}
