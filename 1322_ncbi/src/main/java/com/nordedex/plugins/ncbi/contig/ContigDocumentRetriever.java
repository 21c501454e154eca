/*
 * Builds one GenBankContigDownloader per retrieval request and keeps the progress tracker made for
 * each, so status messages can report progress summed over every request so far. Documents found
 * by a tracker go straight to the shared callback. After the parent class has parsed the NCBI
 * text, retrieveDocuments rethrows any failure the downloader recorded while fetching contigs.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ProgressTracker;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.BaseDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetrievalRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.JDOMException;

import unnamed.DocumentRetriever;

/**
 * Retrieves GenBank contig records through {@link GenBankContigDownloader}, combining the progress of all its trackers.
 */
public class ContigDocumentRetriever extends BaseDocumentRetriever {
    private final String sourceId;

    public ContigDocumentRetriever(RetrieveCallback callback, String databaseId, boolean downloadSequenceFiles, String taxId, String sourceId) {
        super(callback, databaseId, downloadSequenceFiles, taxId);
        this.sourceId = sourceId;
    }

    /**
     * Copy-on-write so updateStatus can iterate while other requests add trackers, without a
     * ConcurrentModificationException.
     */
    private final List<ProgressTracker> trackers = new CopyOnWriteArrayList<ProgressTracker>();

    @Override
    protected DocumentRetriever createRetriever(DocumentRetrievalRequest request) {
        final RetrieveCallback callback = getCallback();
        // Each tracker forwards added documents unchanged to the shared callback and only adds
        // progress summing on top.
        ProgressTracker tracker = new ProgressTracker(callback, 0L) {
            @Override
            protected void _add(PluginDocument result, Map<String, Object> urnToSequenceAlignment) {
                callback.add(result, urnToSequenceAlignment);
            }

            @Override
            protected void _add(AnnotatedPluginDocument pluginDoc, Map<String, Object> preExistingQualifiers) {
                callback.add(pluginDoc, preExistingQualifiers);
            }

            @Override
            protected void _setStatus(String note, long totalCount, boolean reportingIncrementalTotal, long currentDownloadCount, long currentProgressCount, long currentStartIndex) {
                // Records this tracker's own progress before summing, so the total includes its
                // latest count.
                reportProgress(currentProgressCount);
                updateStatus(note);
            }

            private void updateStatus(String note) {
                // The sum goes to the callback, which must be a ContigRetrieveCallback or the cast
                // throws ClassCastException.
                long totalProgress = 0;
                for (ProgressTracker tracker : trackers) {
                    totalProgress += tracker.getProgress();
                }

                ((ContigRetrieveCallback) callback).updateStatus(note, totalProgress);
            }

        };
        // Registered before the downloader runs, so its progress counts in every later status
        // update.
        trackers.add(tracker);
        // The tracker serves as the downloader's callback; sourceId must be the GenBank service
        // id, which the downloader's constructor checks.
        return GenBankContigDownloader.create("GB", tracker, sourceId, 1);
    }

    @Override
    protected void retrieveDocuments(String ncbiFileAsString, com.nordedex.geneious.plugins.a pluginContext, DocumentRetriever docRetriever) throws IOException, JDOMException, DatabaseServiceException {
        // The cast holds because createRetriever returns a GenBankContigDownloader; stored errors
        // are checked only after the parent finishes parsing.
        super.retrieveDocuments(ncbiFileAsString, pluginContext, docRetriever);
        ((GenBankContigDownloader)docRetriever).checkErrors();
    }
}
