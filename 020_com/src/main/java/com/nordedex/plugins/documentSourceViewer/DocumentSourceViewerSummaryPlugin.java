/*
 * Registers a single viewer, "Summary XML", that shows the stored summary XML of documents (the
 * factory built with loadInternal false). Its version and its supported API range come from the
 * running application, so it always matches the host.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.common.VersionInfo;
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
        // false makes the factory show the stored summary XML without loading the internal plugin
        // document.
        return new DocumentViewerFactory[] {new DocumentSourceViewerFactory("Summary XML", false)};
    }
}
