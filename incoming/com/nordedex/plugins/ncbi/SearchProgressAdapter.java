package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;

/**
 * Passes the documents and status of a follow-on retrieval to the callback of the search it belongs to, counting
 * its documents after those the search already reported.
 */
public class SearchProgressAdapter extends RetrieveCallback {
    private final RetrieveCallback callback;
    private final long documentOffset;
    private long documentCount;

    /**
     * @param callback       the callback of the search
     * @param documentOffset number of documents the search reported before this retrieval
     */
    public SearchProgressAdapter(RetrieveCallback callback, long documentOffset) {
        super(callback);
        this.callback = callback;
        this.documentOffset = documentOffset;
        this.documentCount = documentOffset;
    }

    /** @return the number of documents in the last status reported, counting those before this retrieval */
    public long getDocumentCount() {
        return documentCount;
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        callback.add(document, searchResultProperties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        callback.add(document, searchResultProperties);
    }

    @Override
    protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive,
                              long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
        if (totalNumberOfDocuments >= 0) {
            documentCount = documentOffset + totalNumberOfDocuments;
        }
        callback.setStatus(message, totalNumberOfDocuments < 0 ? totalNumberOfDocuments : documentCount, approximated,
                predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
    }
}
