/*
 * Registers one document viewer factory, named Source XML, that shows a document's full plugin
 * XML. The version follows the application build, and the supported API range runs from the host's
 * current API version up to its major API version.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * Plugin to view the document source xml.
 */
public class DocumentSourceViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Document Source XML View";
    }

    public String getDescription() {
        return "A viewer which displays the entire source xml for documents (PluginDocument in the Geneious public API)";
    }

    public String getVersion() {
        return AppBuild.getVersionString();
    }

    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }


    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // True selects the full plugin XML rather than the summary.
        return new DocumentViewerFactory[] {new DocumentSourceViewerFactory("Source XML", true)};
    }

}
