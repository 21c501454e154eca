/*
 * Identifies a chromatogram viewer plugin through fixed name, description, version and API-range
 * values, and supplies the one viewer factory it contributes.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Chromatogram Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * Unlike the string minimum above, the maximum API version is returned as a bare int.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is built on every call, so repeated calls return distinct instances in
        // fresh one-element arrays.
        ChromatogramViewerFactory viewerFactory = new ChromatogramViewerFactory();
        return new DocumentViewerFactory[]{viewerFactory};
    }
}
