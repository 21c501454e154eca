/*
 * Decides whether a document found by a database service can be used locally by making sure every
 * document it references is known. Writable services and summary documents are accepted at once.
 * Otherwise the references with no local copy are requested from the service in one call, and the
 * callback collects what comes back into a list. Each returned URN is struck off the missing list,
 * and the document counts as usable only if nothing remains missing.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helps attach documents found by a database service to the local program.
 */
public class ServiceDocumentHelper {

    private ServiceDocumentHelper() {
    }

    /**
     * Retrieves from the service the documents that the document refers to but that are not known
     * locally. Writable services and summary documents need nothing retrieved.
     *
     * @return true if all the documents referred to are now known
     */
    public static boolean attach(AnnotatedPluginDocument document, DatabaseService service) {
        if (service instanceof WritableDatabaseService || SummaryDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return true;
        }
        // Only references with no local document are fetched. For example, with three references
        // of which one is known, two URNs are requested.
        List<URN> missing = new ArrayList<URN>();
        for (URN urn : document.getReferencedDocuments()) {
            if (DocumentUtilities.getDocumentByURN(urn) == null) {
                missing.add(urn);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        final List<AnnotatedPluginDocument> retrieved = new ArrayList<AnnotatedPluginDocument>();
        try {
            service.retrieve(missing.toArray(new URN[0]), new RetrieveCallback() {
                @Override
                protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                    // Plain documents are wrapped first, so both callback forms end in the same
                    // list.
                    _add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument), searchResultProperties);
                }

                @Override
                protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> searchResultProperties) {
                    retrieved.add(annotatedDocument);
                }
            });
        } catch (DatabaseServiceException e) {
            // A failed retrieval rejects the document instead of passing the exception on.
            return false;
        }
        for (AnnotatedPluginDocument referenced : retrieved) {
            // A URN the service did not return stays in the list and makes the result false.
            missing.remove(referenced.getURN());
        }
        return missing.isEmpty();
    }
}
