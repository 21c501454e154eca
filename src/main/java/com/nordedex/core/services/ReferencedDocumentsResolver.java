/*
 * Makes a document's references usable. It fetches, from the given database service, the
 * referenced documents that DocumentUtilities cannot find locally, gives each fetched copy a new
 * unique URN, then rewrites the document's references to the new URNs and saves it. Each fetched
 * document is resolved the same way by a recursive call inside the retrieval callback, so chains
 * of references are followed depth first. The callback fills a shared map from old to new URNs and
 * a list of fetched documents, and both are applied to the parent only after retrieve returns.
 */
package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferencedDocumentsResolver {


    /**
     * Retrieves any documents that are referenced by this document but are not known locally,
     * and rewrites the references to point at the retrieved copies.
     */
    public static boolean retrieveReferencedDocuments(AnnotatedPluginDocument annotatedDocument, final DatabaseService databaseService) {
        // Writable services return true at once, with no retrieval.
        if (databaseService instanceof WritableDatabaseService) {
            return true;
        }
        // The cast requires an AnnotatedDocumentImplementation; any other type throws
        // ClassCastException.
        final AnnotatedDocumentImplementation annotatedDocumentImpl = (AnnotatedDocumentImplementation) annotatedDocument;

        if (SummaryDocument.class.isAssignableFrom(annotatedDocumentImpl.getDocumentClass())) {
            return true;//summaries don't need the docs.
        }

        Set<URN> documentsToRetrieve = annotatedDocumentImpl.getReferencedDocuments();

        if (documentsToRetrieve.size() == 0) {
            return true;
        }

        // Example: references {A, B, C} where only B is found locally leave {A, C} to fetch.
        // removeAll changes the set object returned above in place.
        Set<URN> knownDocuments = new HashSet<URN>();
        for (URN urn : documentsToRetrieve) {
            AnnotatedPluginDocument referencedDoc = DocumentUtilities.getDocumentByURN(urn);
            if (referencedDoc != null) {
                knownDocuments.add(urn);
            }
        }
        documentsToRetrieve.removeAll(knownDocuments);
        if (!documentsToRetrieve.isEmpty()) {
            final URN[] urnsToRetrieve = documentsToRetrieve.toArray(new URN[0]);
            final HashMap<URN, URN> urnMap = new HashMap<URN, URN>();
            final List<AnnotatedDocument> retrievedDocs = new ArrayList<AnnotatedDocument>();
            try {
                RetrieveCallback callback = new RetrieveCallback() {
                    @Override
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                        // A bare PluginDocument is wrapped, given its own URN and passed to the
                        // annotated overload, so both kinds of result share one path.
                        AnnotatedPluginDocument docPlug = DocumentUtilities.createAnnotatedPluginDocument(document);
                        AnnotatedDocumentImplementation impl = (AnnotatedDocumentImplementation) docPlug;

                        impl.setURN(document.getURN());
                        _add(docPlug, searchResultProperties);

                    }

                    @Override
                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        // Each result must carry one of the requested URNs. A null or unrequested
                        // URN throws IllegalArgumentException from inside the callback.
                        URN urn = document.getURN();
                        if (urn == null) {
                            throw new IllegalArgumentException("retrieving a document by URN should return a document with a URN");
                        }
                        if (!documentsToRetrieve.contains(urn)) {
                            throw new IllegalArgumentException("when requesting documents by URN, should not return a document with a different URN=" + urn);
                        }
                        AnnotatedDocument annotatedDocument = (AnnotatedDocument) document;
                        // The copy gets a fresh URN, which is why the requested URN was read first
                        // to key urnMap.
                        annotatedDocument.setToUniqueURN();
                        // Recurses into the copy's own references. If that fails, the copy is not
                        // recorded and the parent keeps its reference to the old URN.
                        if (!retrieveReferencedDocuments((AnnotatedPluginDocument) document, databaseService)) {
                            return;
                        }
                        retrievedDocs.add(annotatedDocument);
                        urnMap.put(urn, annotatedDocument.getURN());
                    }
                };
                databaseService.retrieve(urnsToRetrieve, callback);
            } catch (DatabaseServiceException e) {
                // Any service failure ends the whole resolution with false and leaves the parent
                // unchanged, because the map is only applied after this point.
                e.printStackTrace();  
                return false;
            }
            // Example: fetched A receives new URN A2, so the map {A to A2} repoints the parent's
            // reference. A2 is kept in memory with the parent, and the parent is then saved.
            annotatedDocumentImpl.changeReferencedDocumentURNs(urnMap);
            annotatedDocumentImpl.keepDocumentsInMemory(new ArrayList<AnnotatedPluginDocument>(retrievedDocs));
            annotatedDocumentImpl.saveDocument();
        }
        // true also covers the case where every reference was already available locally.
        return true;
    }
}
