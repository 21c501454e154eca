package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;

import java.util.Collections;

/**
 * Finds the external viewer for a document.
 */
public class DocumentViewers {
    private DocumentViewers() {
    }

    /**
     * @return the first registered external viewer that can export the document, or null
     */
    public static DocumentFileExporterAndExternalViewer findViewer(AnnotatedPluginDocument document) {
        for (DocumentFileExporterAndExternalViewer viewer : ExternalViewerRegistry.getViewers()) {
            if (DocumentSelectionSignature.matches(viewer.getSelectionSignatures(), Collections.singletonList(document))) {
                return viewer;
            }
        }
        return null;
    }
}
