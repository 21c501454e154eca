/*
 * Registers one document viewer that shows the summary XML stored for a document's annotated
 * wrapper; apart from its name and description, it differs from the source-XML plugin only in the
 * factory arguments.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;

public class DocumentSourceViewerSummaryPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Document Source Summary XML View";
    }

    public String getDescription() {
        return "A viewer which displays the summary source xml for documents (AnnotatedPluginDocument in the Geneious public API)";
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
        // Passing false keeps the factory from requesting internal plugin documents, so its viewer
        // renders getStoredXml instead of the full plugin document XML.
        return new DocumentViewerFactory[] {new DocumentSourceViewerFactory("Summary XML", false)};
    }
}
