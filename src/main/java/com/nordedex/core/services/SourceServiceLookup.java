/*
 * Finds the database service that summary documents came from, using a hidden "sourceService"
 * field that tagDocumentWithSource stores on them. findSourceService scans a DocumentList. A
 * collaboration id resolves at once; otherwise all summaries must name the same id, which is then
 * looked up through ServiceManager. When no service results, a SourceNotFoundReason says why.
 * getSummaryDocuments filters a list down to its summaries.
 */
package com.nordedex.core.services;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SourceServiceLookup {

    private SourceServiceLookup() {
            
    }

    private final static Logger logger = Logger.getLogger(SourceServiceLookup.class.getName());

    public enum SourceNotFoundReason{
        DifferentSourceServices,
        NoSourceService,
        SourceServiceNotAvailable
    }

    /**
     * Holds either a service with a null reason, or a null service with a reason.
     */
    public static class LookupResult{
        private DatabaseService service;
        private SourceNotFoundReason reason;

        public LookupResult(DatabaseService service, SourceNotFoundReason reason) {
            this.service = service;
            this.reason = reason;
        }

        public DatabaseService getService() {
            return service;
        }

        public SourceNotFoundReason getReason() {
            return reason;
        }
    }

    public static LookupResult lookupSourceService(DocumentList documents) {
        return findSourceService(documents);
    }

    public static SourceNotFoundReason getSourceNotFoundReason(DocumentList list){
        // Runs the full lookup again and returns only its reason, which is null when a service was
        // found.
        return findSourceService(list).getReason();
    }

    private static LookupResult findSourceService(DocumentList documents) {
        String uniqueId = null;
        for (AnnotatedDocument doc : documents) {
            if (SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Object o = doc.getFieldValue("sourceService");
                logger.fine("sourceService=" + o + ";uniqueId=" + uniqueId);
                // The first summary whose source starts with the collaboration prefix decides the
                // result at once, and the rest of the list is not examined.
                if (o != null && o.toString().startsWith("BMCollaboration" )) {
                    if (ServiceManager.findService(o.toString()) == null) {
                        return new LookupResult(null, SourceNotFoundReason.SourceServiceNotAvailable);
                    }
                    logger.fine(ServiceManager.findService(o.toString()).getInternalService().getClass().toString());
                    DatabaseService result = (DatabaseService) ServiceManager.findService(o.toString()).getInternalService();
                    return new LookupResult(result, null);
                } else {
                    // Example: sources [A, A] give A and [A, B] give DifferentSourceServices.
                    // [null, A] gives A, but [A, null] gives DifferentSourceServices, because
                    // A.equals(null) is false.
                    if (uniqueId == null || uniqueId.equals(o)) {
                        uniqueId = (String) o;
                        continue;
                    } else {
                        return new LookupResult(null, SourceNotFoundReason.DifferentSourceServices);
                    }
                }
            }
        }
        // Reached when there are no summaries, or when no summary named a source.
        if (uniqueId == null) {
            return new LookupResult(null, SourceNotFoundReason.NoSourceService);
        }
        Service wrapper = ServiceManager.findService(uniqueId);
        // A missing service and a service that is not a DatabaseService both count as unavailable.
        if (wrapper == null || !(wrapper.getInternalService() instanceof DatabaseService)) {
            return new LookupResult(null, SourceNotFoundReason.SourceServiceNotAvailable);
        } else {
            return new LookupResult((DatabaseService) wrapper.getInternalService(), null);
        }
    }

    public static void tagDocumentWithSource(AnnotatedPluginDocument node, final DatabaseService service) {
        // Hidden string field; findSourceService reads it back under the same "sourceService"
        // name.
        DocumentField sourceService = DocumentField.createStringField("sourceService", "sourceService", "sourceService", false, false);
        AnnotatedDocumentImplementation annotatedDocumentImpl = ((AnnotatedDocumentImplementation) node);
        // Only summaries are tagged, and only once. An existing value is kept, so the first
        // service to tag a document wins.
        if (SummaryDocument.class.isAssignableFrom(
                annotatedDocumentImpl.getDocumentClass()) && node.getFieldValue(sourceService) == null) {
            node.setHiddenFieldValue(sourceService, service.getUniqueID());
        } else {
            logger.fine( node.getName() );
        }
    }

    /**
     * Non-summaries are dropped and order is kept. The cast requires each summary to be an
     * AnnotatedPluginDocument.
     */
    public static List<AnnotatedPluginDocument> getSummaryDocuments(final DocumentList summaryDocs) {
        final List<AnnotatedPluginDocument> doclist = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedDocument annotatedDocument : summaryDocs) {
            if (SummaryDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                doclist.add((AnnotatedPluginDocument) annotatedDocument);
            }
        }
        return doclist;
    }
}
