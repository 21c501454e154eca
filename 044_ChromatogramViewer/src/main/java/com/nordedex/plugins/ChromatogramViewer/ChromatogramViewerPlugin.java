/*
 * Describes the plugin to its host with a name, a description, a version and API version bounds,
 * and supplies a single document viewer factory that builds chromatogram viewers.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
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
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The anonymous subclass overrides only createViewer, so any other factory behaviour comes
        // from ChromatogramViewer.ViewerFactory.
        DocumentViewerFactory viewerFactory = new ChromatogramViewer.ViewerFactory() {
            @Override
            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
                // The passed documents are ignored, and each call returns a new viewer.
                return new ChromatogramViewer();
            }
        };

        return new DocumentViewerFactory[] { viewerFactory };
    }
}
