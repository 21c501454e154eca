package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * Why the source service of summary documents cannot be used.
 */
public class DocumentSources {

    private DocumentSources() {
    }

    public enum SourceNotFoundReason {
        DifferentSourceServices,
        NoSourceService,
        SourceServiceNotAvailable
    }

    /**
     * @return why no single available source service was found for the summaries among the
     *         documents, or null if one was found
     */
    public static SourceNotFoundReason getSourceNotFoundReason(List<? extends AnnotatedPluginDocument> documents) {
        SummaryDocumentUtilities.SourceNotFoundReason reason = SummaryDocumentUtilities.findSource(documents).getNotFoundReason();
        return reason == null ? null : SourceNotFoundReason.valueOf(reason.name());
    }
}
