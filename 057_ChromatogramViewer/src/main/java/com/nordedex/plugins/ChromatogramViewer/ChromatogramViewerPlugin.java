/*
 * Registers one chromatogram viewer factory with the host plugin framework and reports the
 * plugin's name, description, version and accepted API range.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower API bound is a dotted version string, while the upper bound below is a bare
        // integer.
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a fresh factory.
        return new DocumentViewerFactory[]{new ChromatogramViewerFactory()};
    }

    @Override
    public String getName() {
        return "Chromatogram Viewer";
    }
}
