/*
 * Drives one retrieval from an IdGatherer into a DocumentRetriever sink. The constructor turns the
 * URNs of documents already held into RetrievalKeys and marks them retrieved. execute then passes
 * batches to the sink until it gets an empty batch or the user cancels, and waits for the sink's
 * tasks. The sink reports each finished document through a listener that collects its key. On a
 * DatabaseServiceException that is neither a cancellation nor out of memory, the collected keys
 * are marked retrieved and execute runs again. It gives up after three failed attempts in a row
 * that produced no documents.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.Interval;
import com.nordedex.plugins.ncbi.NCBISummaryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;

public class RetrievalTask {
    private final IdGatherer gatherer;
    private final DocumentRetriever sink;
    private final RetrievalProgress progress;
    private final List<AnnotatedPluginDocument> documents;

    public RetrievalTask(IdGatherer backstop, DocumentRetriever sink, URN[] urns) {
        this(backstop, sink, urns, Collections.<AnnotatedPluginDocument>emptyList());
    }

    public RetrievalTask(IdGatherer gatherer, DocumentRetriever sink, URN[] urns, List<AnnotatedPluginDocument> documents) {
        // The same progress object is given to both the gatherer and the sink.
        progress = new RetrievalProgress(gatherer, sink);
        this.gatherer = gatherer;
        gatherer.setProgress(progress);
        List<RetrievalKey> retrievedKeys = new ArrayList<RetrievalKey>();
        for (URN urn : urns) {
            String accession = urn.element;
            Interval range;

            // The accession-low-high form is split on the first two dashes. For example,
            // "AB12-10-50" gives accession "AB12" and Interval(10, 50).
            if (accession.contains("-")) {
                int i = accession.indexOf("-");
                int j = accession.indexOf("-", i + 1);
                accession = accession.substring(0, i);
                Integer low = Integer.parseInt(urn.element.substring(i + 1, j));
                Integer high = Integer.parseInt(urn.element.substring(j + 1));
                range = new Interval(low, high);
            } else {
                range = Interval.UNDEFINED;
            }
            retrievedKeys.add(new RetrievalKey(accession, range));
        }
        // Marking these keys before anything runs makes the gatherer skip documents the caller
        // already has.
        gatherer.markRetrieved(retrievedKeys);
        this.sink = sink;
        this.documents = documents;
        sink.setProgress(progress);
    }


    public void execute() throws DatabaseServiceException {
        progress.reportProgress();
        // Every access to retrievedKeys, including the snapshot taken after a failure, goes
        // through this lock.
        final Object lock = new Object();
        final List<RetrievalKey> retrievedKeys = new ArrayList<RetrievalKey>();
        sink.setListener(new DocumentRetriever.DocumentListener() {
            @Override
            public void documentRetrieved(String accession, Interval range) {
                synchronized (lock) {
                    RetrievalKey key = new RetrievalKey(accession, range);
                    retrievedKeys.add(key);
                }
            }
        });
        try {
            boolean nothingToRetrieve = true;
            while (!progress.isCanceled()) {
                IdBatch nextBatch = gatherer.nextBatch();
                DebugLog.debug("NCBI told us there were " + nextBatch.size() + " results to fetch in this batch");
                // An empty batch means the gatherer has nothing more to give.
                if (nextBatch.isEmpty()) break;
                nothingToRetrieve = false;
                sink.fetchBatch(nextBatch);
            }
            // joinTasks is only called when at least one batch was passed to the sink.
            if (!nothingToRetrieve)
                sink.joinTasks();
        }
        catch (DatabaseServiceException e) {
            e.printStackTrace();
            // Waits for running fetches before deciding what to do, so the collected keys are
            // complete.
            sink.joinQuietly();
            if (progress.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }
            // An OutOfMemoryError anywhere in the cause chain is rethrown at once, without a
            // retry.
            Throwable accessible = ErrorUtilities.findRootCause(e);
            if (accessible instanceof OutOfMemoryError) {
                throw new DatabaseServiceException(accessible, accessible.getMessage(), false);
            }
            // With no document in three attempts in a row, emptyRetries goes 1, 2, 3 and the error
            // is thrown. The message depends on whether the direct cause was a JDOM parse error or
            // an IOException.
            if (retrievedKeys.isEmpty()) {
                emptyRetries++;
                if (emptyRetries >= 3) {
                    if (e.getCause() instanceof org.jdom.JDOMException)
                        throw new DatabaseServiceException(e, "The XML that NCBI sent us was not valid.  Sometimes this happens intermittently. Try running the search again. If this problem persists, please use the Support button in the Geneious toolbar to contact us.  In your report, include the sequence you were searching, and the blast program and database you were using.", true);
                    else if (e.getCause() instanceof IOException)
                        throw new DatabaseServiceException(e, "Failed to connect to NCBI server", true);
                    throw e;
                }
            } else {
                emptyRetries = 0;
            }
            ArrayList<RetrievalKey> keys;
            synchronized (lock) {
                keys = new ArrayList<RetrievalKey>(retrievedKeys);
            }
            DebugLog.debug("Resetting gatherer to prevent ids that were already donwloaded from being downloaded again");
            // Marking the keys rewinds the gatherer, so the recursive execute restarts gathering
            // but skips what was fetched. Each retry adds a stack frame.
            gatherer.markRetrieved(keys);
            execute();
        }
        NCBISummaryService.reportMissingDocuments(documents);
    }

    /**
     * Kept on the task rather than in execute, so the count carries across recursive calls.
     */
    int emptyRetries = 0;
}
