package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Links a document found by a database service to that service.
 */
public class ServiceDocumentLinker {

    private ServiceDocumentLinker() {
    }

    /**
     * Records the service as the source of the document if it is a summary document.
     */
    public static void link(AnnotatedPluginDocument document, DatabaseService service) {
        SummaryDocumentUtilities.setSourceService(document, service);
    }
}
