/*
 * Registers a chromatogram viewer with the host plugin framework by reporting fixed name,
 * description and version strings and supplying one viewer factory.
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
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Creates a new factory on each call and returns it as the array's only element, so the plugin
     * offers exactly one viewer.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        ChromatogramViewerFactory viewerFactory = new ChromatogramViewerFactory();

        return new DocumentViewerFactory[]{viewerFactory};
    }
}
