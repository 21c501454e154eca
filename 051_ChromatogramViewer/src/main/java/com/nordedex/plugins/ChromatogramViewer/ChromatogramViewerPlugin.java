/*
 * Registers a plugin that reports its name, description, version and supported API range to the
 * host, and contributes one chromatogram viewer factory that is given this plugin instance.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Chromatogram Viewer";
    }

    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "9.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a fresh factory and returns it as the only element of the array.
        ChromatogramViewerFactory factory = new ChromatogramViewerFactory(this);
        return new DocumentViewerFactory[] {factory};
    }
}
