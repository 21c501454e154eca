package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Decides whether a document retrieved from a database service can be used.
 */
public class DocumentServiceFilter {

    private DocumentServiceFilter() {
    }

    /**
     * Fetches, from the service, any documents the document refers to that are not known locally.
     *
     * @return true if the document can be used: all the documents it refers to are now available
     */
    public static boolean accepts(AnnotatedPluginDocument document, DatabaseService service) {
        return ServiceDocumentHelper.attach(document, service);
    }
}
