/*
 * Registers one document viewer that shows the full XML of a document's inner plugin document, by
 * giving the host a DocumentSourceViewerFactory labelled "Source XML" with internal loading
 * switched on. Its version and supported API range are read from the running program rather than
 * fixed here.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.common.Program;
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
        return Program.version();
    }

    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Passing true makes the factory ask the host to load internal plugin documents, and makes
        // its viewer render getPluginDocumentXml output instead of the stored summary XML.
        return new DocumentViewerFactory[] {new DocumentSourceViewerFactory("Source XML", true)};
    }
}
