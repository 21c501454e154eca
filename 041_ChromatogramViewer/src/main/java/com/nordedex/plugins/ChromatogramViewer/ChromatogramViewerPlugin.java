/*
 * Plugin entry point that names the chromatogram viewer and declares the API version range it
 * accepts. It supplies exactly one viewer factory. A new factory is built on every call and is
 * given this plugin as its owner.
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
        return "5.6.2";
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory[] factories = new DocumentViewerFactory[1];
        // The factory keeps this plugin in its plugin field.
        ChromatogramViewerFactory chromatogramViewerFactory = new ChromatogramViewerFactory(this);
        factories[0] = chromatogramViewerFactory;
        return factories;
    }
}
