/*
 * Registers a plugin that reports its name, description, version and supported API range, and
 * gives the host a single chromatogram viewer factory.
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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The maximum is a whole number, while the minimum above is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new one-element array holding a new factory.
        return new DocumentViewerFactory[] { new ChromatogramViewerFactory() };
    }
}
