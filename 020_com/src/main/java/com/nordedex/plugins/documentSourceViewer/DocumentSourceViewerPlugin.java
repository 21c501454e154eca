/*
 * Registers a single viewer, "Source XML", that shows the full plugin-document XML (the factory
 * built with loadInternal true). Its version and its supported API range come from the running
 * application, so the plugin always matches the host it is loaded into.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.common.VersionInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;

public class DocumentSourceViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Document Source XML View";
    }

    public String getDescription() {
        return "A viewer which displays the entire source xml for documents (PluginDocument in the Geneious public API)";
    }

    public String getVersion() {
        return VersionInfo.getVersion();
    }

    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }


    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // true makes the factory load and show the internal plugin document's XML instead of the
        // stored summary.
        return new DocumentViewerFactory[] {new DocumentSourceViewerFactory("Source XML", true)};
    }
}
