package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary documents (search results that only summarize a full document) remember the database
 * service they came from, so that the full documents can be downloaded from it later.
 */
public class SummaryDocumentUtilities {

    /**
     * The hidden field holding the unique id of a summary's source service.
     */
    public static final DocumentField SOURCE_SERVICE_FIELD = DocumentField.createStringField("sourceService", "sourceService", "sourceService", false, false);

    private SummaryDocumentUtilities() {
    }

    /**
     * Why no single source service could be found for some summaries.
     */
    public enum SourceNotFoundReason {
        /** The summaries came from different services. */
        DifferentSourceServices,
        /** None of the documents has a source service. */
        NoSourceService,
        /** The source service is not currently available. */
        SourceServiceNotAvailable
    }

    /**
     * The source service of some summaries, or why there is none.
     */
    public static final class SourceResult {
        private final DatabaseService sourceService;
        private final SourceNotFoundReason notFoundReason;

        SourceResult(DatabaseService sourceService, SourceNotFoundReason notFoundReason) {
            this.sourceService = sourceService;
            this.notFoundReason = notFoundReason;
        }

        /**
         * @return the service all the summaries came from, or null
         */
        public DatabaseService getSourceService() {
            return sourceService;
        }

        /**
         * @return why there is no source service, or null if there is one
         */
        public SourceNotFoundReason getNotFoundReason() {
            return notFoundReason;
        }
    }

    private static boolean isSummary(AnnotatedPluginDocument document) {
        return SummaryDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * Records the service as the source of a summary document, unless it already has one. Other
     * documents are left unchanged.
     */
    public static void setSourceService(AnnotatedPluginDocument document, DatabaseService service) {
        if (isSummary(document) && document.getFieldValue(SOURCE_SERVICE_FIELD) == null) {
            document.setHiddenFieldValue(SOURCE_SERVICE_FIELD, service.getUniqueID());
        }
    }

    /**
     * @return the summary documents among the documents, in order
     */
    public static List<AnnotatedPluginDocument> getSummaries(List<? extends AnnotatedPluginDocument> documents) {
        List<AnnotatedPluginDocument> summaries = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (isSummary(document)) {
                summaries.add(document);
            }
        }
        return summaries;
    }

    /**
     * Finds the one service that all the summary documents among the documents came from.
     */
    public static SourceResult findSource(List<? extends AnnotatedPluginDocument> documents) {
        String sourceId = null;
        for (AnnotatedPluginDocument document : getSummaries(documents)) {
            Object id = document.getFieldValue(SOURCE_SERVICE_FIELD);
            if (id == null) {
                continue;
            }
            if (sourceId == null) {
                sourceId = id.toString();
            } else if (!sourceId.equals(id.toString())) {
                return new SourceResult(null, SourceNotFoundReason.DifferentSourceServices);
            }
        }
        if (sourceId == null) {
            return new SourceResult(null, SourceNotFoundReason.NoSourceService);
        }
        GeneiousService service = PluginUtilities.getGeneiousService(sourceId);
        if (!(service instanceof DatabaseService)) {
            return new SourceResult(null, SourceNotFoundReason.SourceServiceNotAvailable);
        }
        return new SourceResult((DatabaseService) service, null);
    }
}
