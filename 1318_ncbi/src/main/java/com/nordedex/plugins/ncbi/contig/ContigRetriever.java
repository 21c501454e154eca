/*
 * Retrieves NCBI records for contig searches by giving each fetch request its own progress tracker
 * and a ContigSequenceFetcher that parses the records. Documents the trackers receive are passed
 * straight to this retriever. Their byte counts are summed across every tracker created so far and
 * sent to the callback, which must be a NestedProgressReporter. After each URL is fetched, any
 * download error the fetcher stored during parsing is rethrown.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.plugins.FetchProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ProgressRetrieveCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractNcbiRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.JDOMException;

public class ContigRetriever extends AbstractNcbiRetriever {
    private final String sourceId;

    public ContigRetriever(RetrieveCallback callback, String searchTerm, boolean isXmlSearch, String query, String sourceId) {
        super(callback, searchTerm, isXmlSearch, query);
        this.sourceId = sourceId;
    }

    /**
     * Shared by all tasks this retriever creates; a copy-on-write list lets one tracker sum the
     * byte counts while another task adds its tracker.
     */
    private final List<ProgressRetrieveCallback> trackers = new CopyOnWriteArrayList<ProgressRetrieveCallback>();

    @Override
    protected ElementTextHandler createTask(FetchRequest request) {
        final RetrieveCallback callback = getCallback();
        ProgressRetrieveCallback tracker = new ProgressRetrieveCallback(callback, 0) {

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                ContigRetriever.this.addDocument2(document);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                ContigRetriever.this.addAnnotatedDocument(document);
            }

            @Override
            protected void _setStatus(String status, long numberOfDocuments, boolean overrideDocumentCount, long predictedMillisecondsRemaining, long totalBytesReceived, long maxBytesDownload) {
                setBytesDownloaded(totalBytesReceived);
                reportProgress(status);
            }

            // Reports the bytes of all trackers, not just this one: with trackers at 300 and 500
            // bytes, 800 is sent along with the status.
            private void reportProgress(String status) {
                long bytesDownloaded = 0;
                for (ProgressRetrieveCallback otherTracker : trackers) {
                    bytesDownloaded += otherTracker.getTotalBytesDownloaded();
                }
                ((NestedProgressReporter)callback).reportProgress(status, bytesDownloaded);
            }
        };
        trackers.add(tracker);
        return ContigSequenceFetcher.create(
                "GB",
                tracker,
                sourceId,
                1); // Use 1 thread
    }

    @Override
    protected void fetchUrl(String url, FetchProgressListener progressListener, ElementTextHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        // Parsing cannot throw checked exceptions, so errors stored by the fetcher surface only
        // after the fetch finishes; the handler must be one created by createTask, or the cast
        // fails.
        super.fetchUrl(url, progressListener, handler);
        ((ContigSequenceFetcher) handler).clearHandlers();
    }
}
