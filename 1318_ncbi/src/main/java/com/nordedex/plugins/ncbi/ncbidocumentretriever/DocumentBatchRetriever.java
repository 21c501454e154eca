/*
 * Drives a batched download of documents from NCBI, using an IdSource that hands out batches and
 * an AbstractDocumentRetriever that fetches them, and retries after failures. The constructor
 * removes ids already held, given as URNs, from the source. download then runs one pass over the
 * source, followed by a second pass over whatever ids the retriever still reports as pending. Each
 * pass resets the retriever, queues every batch and joins the fetchers; on a failure it asks the
 * retriever which ids arrived, drops those from the source and recurses. A counter of consecutive
 * passes that retrieved nothing is kept across these retries, and the third such pass throws.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.NCBISummaryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.JDOMException;

/**
 * Downloads documents from NCBI in batches, retrying ids that failed to download.
 */
public class DocumentBatchRetriever {
    /**
     * The source given at construction; IdListSource reads its step as the batch size for retry
     * passes.
     */
    private final IdSource source;
    private final AbstractDocumentRetriever retriever;

    private final List<AnnotatedPluginDocument> existingDocuments;

    private final ProgressCallback progress;
    
    private int emptyFetchCount = 0; // we can sometimes get temporary empty fetches, so keep a counter of these and give up if it happens too many times

    /**
     * Same as the four-argument constructor, with no existing documents.
     */
    public DocumentBatchRetriever(IdSource idSource, AbstractDocumentRetriever retriever, URN[] existingUrns) {
        this(idSource, retriever, existingUrns, Collections.emptyList());
    }

    public DocumentBatchRetriever(IdSource idSource, AbstractDocumentRetriever retriever, URN[] existingUrns, List<AnnotatedPluginDocument> existingDocuments) {

        // progress must exist before initialize, which receives it; the same callback is later
        // handed to the retriever.
        this.progress = new ProgressCallback(idSource, retriever);
        this.source = idSource;
        idSource.initialize(progress);
        List<ProcessedEntry> toRemove = new ArrayList<ProcessedEntry>();
        // Each URN element is either a bare id, meaning the whole record, or id-min-max, meaning
        // that range: "X1-10-500" gives id "X1" with Interval2(10, 500). An element with a dash
        // needs at least two dashes and integer bounds, otherwise substring or parseInt throws.
        for (URN ourl : existingUrns) {
            String id = ourl.element;
            Interval2 range;
            if (id.contains("-")) {
                // element has the form id-min-max
                int firstDash = id.indexOf("-");
                int lastDash = id.indexOf("-", firstDash + 1);
                id = id.substring(0, firstDash);
                Integer min = Integer.parseInt(ourl.element.substring(firstDash + 1, lastDash));
                Integer max = Integer.parseInt(ourl.element.substring(lastDash + 1));
                range = new Interval2(min, max);
            }
            else {
                range = Interval2.FULL_RANGE;
            }
            toRemove.add(new ProcessedEntry(id, range));
        }
        // Removing these before any fetch keeps documents already held from being downloaded
        // again.
        idSource.removeEntries(toRemove);
        this.retriever = retriever;

        this.existingDocuments = existingDocuments;
        retriever.setProgress(progress);
    }

    /**
     * Ids the retriever still counts as pending after the first pass get one more pass through an
     * IdListSource; download does not retry any that are still pending after that.
     */
    public void download() throws DatabaseServiceException {
        fetchBatches(source);
        // these are ids we requested but didn't get back
        ArrayList<String> pendingIds = new ArrayList<String>(retriever.getPendingIds());
        if(pendingIds.size() > 0) {
            BlastLogger.info("Downloading missing ids now: " + pendingIds);
            fetchBatches(new IdListSource(pendingIds));
        }
    }

    private void fetchBatches(IdSource source) throws DatabaseServiceException {
        // Reset makes the pending, retrieved and duplicate sets read in recoverFromFailure
        // describe only this pass.
        progress.begin();
        retriever.reset();

        // Filled by fetchBatch with every id requested in this pass, so recoverFromFailure can
        // compare it with what came back.
        List<String> ids = new ArrayList<String>();
        try {
            // Fetchers are joined only when at least one batch was queued.
            if(fetchBatch(source, ids)) {
                retriever.joinFetchers();
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            // Fetchers are stopped before the retriever state is read, so the sets used for
            // recovery no longer change.
            retriever.joinFetchersQuietly();
            if (progress.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }
            // An out-of-memory root cause is rethrown at once, skipping the recovery step.
            Throwable t = ErrorUtilities.getRootCause(e);
            if (t instanceof OutOfMemoryError) {
                throw new DatabaseServiceException(t, t.getMessage(), false);
            }
            // A null result means there is nothing left to retry, so the pass ends; otherwise the
            // source shrinks and the whole pass recurses, each level starting with its own reset.
            List<ProcessedEntry> toRemove = recoverFromFailure(ids, source, e);
            if(toRemove != null) {
                source.removeEntries(toRemove);
                fetchBatches(source); // try again
            }
        }
        // Runs at the end of every pass, including each recursive retry.
        NCBISummaryService.reportUndownloadable(existingDocuments);
    }

    /**
     * Decides which ids the next pass can skip. If nothing was retrieved, it returns null when
     * duplicates explain the gap; otherwise it counts one more empty pass and throws on the third,
     * choosing the message from the cause. Any retrieval resets the counter. The list holds all
     * requested ids when the retrieved count equals the requested count, plus every retrieved id,
     * plus every missing id unless the source is already a retry list.
     */
    private List<ProcessedEntry> recoverFromFailure(List<String> ids, IdSource source, DatabaseServiceException e) throws DatabaseServiceException {
        Set<String> missingFromDownload = retriever.getPendingIds();
        Set<String> retrievedIds = retriever.getRetrievedIds();
        List<String> duplicateIds = retriever.getDuplicateIds();

        if(retrievedIds.isEmpty()) {
            if(!duplicateIds.isEmpty()) {
                BlastLogger.warn("Found documents that must have been merged with others. Tried to download "+missingFromDownload+"; they returned "+
                        duplicateIds+" which we added previously.");
                // nothing more to remove, so there is nothing to retry
                return null;
            }
            // an empty result may be a transient error, so retry several times before giving up
            emptyFetchCount++;
            // Counts 1 and 2 fall through and retry; count 3 throws.
            if(emptyFetchCount >= 3) {
                String likelyStr = "Sometimes this happens intermittently. Try running the search again. If this problem persists, "+
                        PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON+". In your report, include the sequence you were searching, and the " +
                        "blast program and database you were using.";

                if (e.getCause() instanceof JDOMException) {
                    // NCBI returned malformed XML
                    throw new DatabaseServiceException(e, "The XML that NCBI sent us was not valid. " + likelyStr, true);
                }

                // For an I/O cause the exception's own user message is kept when it has one.
                if (e.getCause() instanceof IOException) {
                    throw new DatabaseServiceException(e, e.getUserMessage() != null ? e.getUserMessage() : "Failed to connect to NCBI server", true);
                }

                // Missing ids are listed only when the failure carried no user message; otherwise
                // the original exception is rethrown.
                if (e.getUserMessage() == null && !missingFromDownload.isEmpty()) {
                    throw new DatabaseServiceException(e, "NCBI didn't return all ids that were expected. " +
                            "They might have been merged with other sequences, please check manually.\n" +
                            "Missing IDs: " + String.join(", ", missingFromDownload) + '\n' +
                            likelyStr, true);
                }
                throw e;
            }
        }
        else {
            this.emptyFetchCount = 0; // we got some data back so reset this
        }

        List<ProcessedEntry> toRemove = new ArrayList<ProcessedEntry>();
        // Only sizes are compared; when they match, all requested ids count as done and are
        // cleared from the retriever's pending set.
        if(retrievedIds.size() == ids.size()) {
            // as many ids were retrieved as were requested
            retriever.removePendingIds(ids);
            ids.forEach(s -> toRemove.add(new ProcessedEntry(s, retriever.getResultOrder())));
        }

        // ids we already retrieved are dropped from the ids still to fetch
        retrievedIds.forEach(s -> toRemove.add(new ProcessedEntry(s, retriever.getResultOrder())));

        BlastLogger.info("Removed ids we already added from IDs to fetch: " + retrievedIds);

        BlastLogger.info("Found some missing IDs that we failed to download: " + missingFromDownload);
        // For a retry list, missing ids stay in it, so the next pass asks for them again until
        // they arrive or the empty-pass limit is reached.
        if(!(source instanceof  IdListSource)) {
            BlastLogger.info("Remove those IDs from IDs to download and try again at the end");
            missingFromDownload.forEach(s -> toRemove.add(new ProcessedEntry(s, retriever.getResultOrder())));
        }
        return toRemove;
    }

    /**
     * Pulls batches until the source reports exhaustion or progress is canceled, handing each to
     * the retriever and recording its ids; returns whether any batch was queued.
     */
    private boolean fetchBatch(IdSource source, List<String> requestedIds) throws DatabaseServiceException {
        boolean atLeastOneFetch = false;
        while(!progress.isCanceled()) {
            FetchRequest request = source.nextBatch();
            BlastLogger.info("NCBI told us there were " + request.getCount() + " results to fetch in this batch:");
            BlastLogger.debug(request.getIds().toString());
            if(request.isExhausted()) {
                break;
            }
            atLeastOneFetch = true;
            retriever.fetch(request);
            // Ids are recorded after fetch returns, so if fetch throws, that batch's ids are not
            // in requestedIds.
            requestedIds.addAll(request.getIds());
        }
        return atLeastOneFetch;
    }

    /**
     * Id source over a fixed list, used for the retry pass; its total count is 0.
     */
    private class IdListSource extends IdSource {
        private List<String> pendingIds;
        /**
         * Ids handed out since the last removeEntries; clearing it there lets the remaining ids be
         * batched again from the start.
         */
        private Set<String> fetchedIds = new HashSet<String>();

        public IdListSource(List<String> IdNullaables) {
            this.pendingIds = IdNullaables;
        }

        @Override
        public void removeEntries(List<ProcessedEntry> toRemove) {
            fetchedIds.clear();
            // Only the id of each entry is used; ranges are ignored.
            toRemove.forEach(s -> pendingIds.remove(s.id));
        }

        @Override
        public long getTotalCount() {
            return 0;
        }

        /**
         * Walks the pending list in order, skipping ids already handed out, and stops once the
         * batch reaches the outer source's step. With pending [a, b, c, d, e] and step 2,
         * successive calls yield [a, b], [c, d], [e], then an empty list.
         */
        @Override public FetchRequest nextBatch() throws DatabaseServiceException {
            List<String> these = new ArrayList<String>();
            for (String id : pendingIds) {
                if(!fetchedIds.contains(id)) {
                    these.add(id);
                }
                if (these.size() == DocumentBatchRetriever.this.source.getStep()) {
                    break;
                }
            }
            fetchedIds.addAll(these);
            return new FetchRequest(DocumentBatchRetriever.this.retriever.getResultOrder(), these);
        }
    }
}
