/*
 * Retrieves search results as the base retriever does, but through a contig-aware fetcher, and
 * re-raises any contig fetch failure once retrieval ends. Each fetcher it creates gets its own
 * progress tracker, which forwards documents to the retriever's callback. Every status update from
 * one tracker reports the summed counts of all trackers created so far. The callback must be a
 * DocumentRetrieveCallback for those status reports to work.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.plugins.ResultCounter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ProgressTracker;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.NcbiDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrieveParams;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.JDOMException;

import unnamed.SequenceFetcher;

public class ContigDocumentRetriever extends NcbiDocumentRetriever {
    
    private final String sourceName;

    public ContigDocumentRetriever(RetrieveCallback callback, String searchString, boolean fetchContigs, String databaseName, String sourceName) {
        super(callback, searchString, fetchContigs, databaseName);
        this.sourceName = sourceName;
    }

    /**
     * Every tracker made by createFetcher; copy-on-write, so a status report can iterate while
     * another fetcher is being added without a ConcurrentModificationException.
     */
    private final List<ProgressTracker> activeTasks = new CopyOnWriteArrayList<>();

    @Override
    protected SequenceFetcher createFetcher(RetrieveParams retrieveParams) {
        final RetrieveCallback callback = getCallback();
        // On each status update the tracker records the overall total, then reports the sum over
        // all active trackers.
        ProgressTracker tracker = new ProgressTracker(callback, 0) {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                callback.add(document, properties);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                callback.add(document, properties);
            }

            @Override
            protected void _setStatus(String string, long i, boolean b, long i1, long overallTotal, long overallCurrent) {
                updateCount(overallTotal);
                reportTotal(string);
            }

            private void reportTotal(String string) {
                long tracked = 0;
                for (ProgressTracker task : activeTasks) {
                    tracked += task.getCount();
                }
                ((DocumentRetrieveCallback)callback).reportStatus(string, tracked);
            }
        };
        activeTasks.add(tracker);
        // Uses the sourceName given at construction and a batch size of 1; ContigSequenceFetcher
        // rejects any source other than the GenBank nucleotide service.
        return ContigSequenceFetcher.create("GB", tracker, sourceName, 1);
    }

    /**
     * The fetcher stores contig download errors instead of throwing them, so they are raised here
     * after the base retrieval completes; the cast holds only for fetchers made by createFetcher.
     */
    @Override
    protected void retrieve(String s, ResultCounter numberOfResults, SequenceFetcher fetcher) throws IOException, JDOMException, DatabaseServiceException {
        super.retrieve(s, numberOfResults, fetcher);
        ((ContigSequenceFetcher)fetcher).throwIfFailed();
    }
}
