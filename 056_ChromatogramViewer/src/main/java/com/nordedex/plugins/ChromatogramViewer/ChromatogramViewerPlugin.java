/*
 * Registers a plugin with the host application, supplying its name, description, version and
 * supported API range, and contributing one document viewer factory, a ChromatogramViewer.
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
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh ChromatogramViewer and a new one-element array, so no instance is
     * shared between calls.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory chromatogramViewer = new ChromatogramViewer();
        return new DocumentViewerFactory[]{chromatogramViewer};
    }

}
