/*
 * Describes a plugin to the host through fixed name, description and version strings, and supplies
 * one document viewer factory.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Chromatogram Viewer";
    }

    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new factory tied to this plugin instance, so the returned array
        // always holds exactly one viewer factory.
        ChromatogramDocumentViewerFactory factory = new ChromatogramDocumentViewerFactory(this);
        return new DocumentViewerFactory[]{factory};
    }

}
