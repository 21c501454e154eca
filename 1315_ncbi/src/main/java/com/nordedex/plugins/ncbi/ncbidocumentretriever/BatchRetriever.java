/*
 * Drives the download of documents in batches. A BatchSource hands out id batches, a
 * DocumentCallback fetches and imports each one, and one RetrieveProgress object, given to both at
 * construction, tracks progress and cancellation. The constructor marks the supplied URNs as
 * downloaded so the source skips them. retrieve() drains the main source, then runs a second pass
 * over the ids the callback still reports missing. When a pass fails, the failure handler reads
 * the callback's missing, already-added and unexpected ids, marks the ones to skip on the source
 * and restarts the pass recursively; it gives up after three consecutive failures in which nothing
 * had already been added.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.NCBISummaryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.JDOMException;

public class BatchRetriever {

    private final BatchSource batchSource;
    private final DocumentCallback retrievalCallback;
    private final RetrieveProgress progress;
    /**
     * Documents whose summaries NCBISummaryService refreshes at the end of every retrieveBatches
     * pass, including passes started by a retry; the three-argument constructor leaves it empty.
     */
    private final List<AnnotatedPluginDocument> existingDocuments;

    public BatchRetriever(BatchSource batchSource, DocumentCallback retrievalCallback, URN[] urns) {
        this(batchSource, retrievalCallback, urns, Collections.<AnnotatedPluginDocument>emptyList());
    }

    public BatchRetriever(BatchSource batchSource, DocumentCallback retrievalCallback, URN[] urns, List<AnnotatedPluginDocument> existingDocuments) {
        this.progress = new RetrieveProgress(batchSource, retrievalCallback);
        this.batchSource = batchSource;
        // The source, and at the end of the constructor the callback, get the same progress
        // object, so a cancel seen through one is seen through all of them.
        this.batchSource.setProgress(progress);
        List<IdWithRange> downloadedUrns = new ArrayList<IdWithRange>();
        for (URN u : urns) {
            com.nordedex.plugins.ncbi.Range dateRange;
            String element = u.element;
            // An element with a dash is read as id-lower-upper: "X-10-20" becomes id "X" with
            // range 10 to 20, while an element without a dash gets Range.FULL.
            if(element.contains("-")) {
                int lowerRangeStart = element.indexOf("-");
                int upperRangeStart = element.indexOf("-", lowerRangeStart + 1);
                String actualId = element.substring(0, lowerRangeStart);
                Integer lowerBound = Integer.parseInt(element.substring(lowerRangeStart + 1, upperRangeStart));
                Integer upperBound = Integer.parseInt(element.substring(upperRangeStart + 1));
                dateRange = new com.nordedex.plugins.ncbi.Range(lowerBound, upperBound);
                element = actualId;
            }
            else {
                dateRange = com.nordedex.plugins.ncbi.Range.FULL;
            }
            downloadedUrns.add(new IdWithRange(element, dateRange));
        }        
        // These ids are left out of what the source hands out; SearchIdFetcher, for example,
        // filters them from every search page.
        batchSource.markDownloaded(downloadedUrns);
        this.retrievalCallback = retrievalCallback;
        this.existingDocuments = existingDocuments;
        retrievalCallback.setProgress(progress);
    }

    public void retrieve() throws DatabaseServiceException {
        retrieveBatches(batchSource);
        // Copied so the second pass has its own list, which IdBatchSource shrinks as ids are
        // marked downloaded.
        ArrayList<String> missingIds = new ArrayList<String>(retrievalCallback.getMissingIds());
        if(missingIds.size() > 0) {
            Logs.info("Downloading missing ids now: " + missingIds);
            // The failure handler does not put missing ids back into an IdBatchSource, so this
            // pass does not queue them a third time.
            retrieveBatches(new IdBatchSource(missingIds));
        }
    }

    /**
     * Counts consecutive failures in which the callback reported no already-added ids; the third
     * one throws.
     */
    private int emptyResultAttempts = 0;

    private void retrieveBatches(BatchSource source) throws DatabaseServiceException {
        progress.reportProgress();
        retrievalCallback.retrievalStarted();
        // Holds the ids of every batch the callback finished without throwing during this pass.
        List<String> lastFetchedIds = new ArrayList<String>();

        try {
            // Success is signalled only if at least one non-empty batch came back; a source that
            // is empty from the start reports neither success nor failure.
            if(fetchBatch(source, lastFetchedIds)) {
                retrievalCallback.retrievalSucceeded();
            }
        } catch (DatabaseServiceException ex) {
            ex.printStackTrace();
            retrievalCallback.retrievalFailed();
            // Cancellation comes before any retry: a failure during a canceled run surfaces as
            // DocumentRetrievalCanceledException.
            if (progress.isCanceled()) {
                throw new DocumentRetrievalCanceledException();
            }
            final Throwable cause = ErrorUtilities.getRootCause(ex);
            // Running out of memory is never retried; it is rethrown with the root cause's
            // message.
            if (cause instanceof OutOfMemoryError) {
                throw new DatabaseServiceException(cause, cause.getMessage(), false);
            }
            List<IdWithRange> missingIds = handleMissingIds(lastFetchedIds, source, ex);
            // null ends this pass without an error. Otherwise the listed ids are marked on the
            // source and the pass recurses. For both sources shown here, markDownloaded also
            // resets their position, so the new pass starts from the beginning. Each recursion
            // level ends with its own summary update.
            if(missingIds != null) {
                source.markDownloaded(missingIds);
                retrieveBatches(source);
            }
        }
        NCBISummaryService.updateSummaries(existingDocuments);
    }

    /**
     * Returns the ids to mark as downloaded before a retry, or null to stop quietly when merged
     * records came back. On the third strike it throws instead. A JDOMException cause gets an
     * invalid-XML message. An IOException cause gets a connection message. The original exception
     * is rethrown if it already has a user message or nothing is missing. Otherwise the message
     * lists the missing ids.
     */
    private List<IdWithRange> handleMissingIds(List<String> lastFetchedIds, BatchSource batchSource, DatabaseServiceException ex) throws DatabaseServiceException {
        Set<String> missingIds = retrievalCallback.getMissingIds();
        Set<String> alreadyAddedIds = retrievalCallback.getAlreadyAddedIds();
        List<String> shouldntHaveAdded = retrievalCallback.getUnexpectedIds();
        if(alreadyAddedIds.isEmpty()) {
            //elements that we thought already had been added but aren't in our download queue... this happens when they have
            // been merged with other sequences.
            if(!shouldntHaveAdded.isEmpty()) {
                Logs.warning("Found documents that must have been merged with others. Tried to download " + missingIds + "; they returned " + shouldntHaveAdded + " which we added previously.");
                return null;
            }
            this.emptyResultAttempts++;
            if(this.emptyResultAttempts >= 3) {
                String retrySuggestion = "Sometimes this happens intermittently. Try running the search again. If this problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ". " +
                        "In your report, include the sequence you were searching, and the blast program and database you were using.";
                if(ex.getCause() instanceof JDOMException) {
                    throw new DatabaseServiceException(ex, "The XML that NCBI sent us was not valid. " + retrySuggestion, true);
                }
                if(ex.getCause() instanceof IOException) {
                    throw new DatabaseServiceException(ex, ex.getUserMessage() != null ? ex.getUserMessage() : "Failed to connect to NCBI server", true);
                }
                if(ex.getUserMessage() != null || missingIds.isEmpty()) {
                    throw ex;
                }
                String errorMessage = "NCBI didn't return all ids that were expected. They might have been empty or merged with other sequences, please check manually.\nMissing IDs: " + String.join(", ", missingIds) + "\n" + retrySuggestion;
                throw new DatabaseServiceException(ex, errorMessage, true);
            }
        }
        else {
            // A failure in which some ids had already been added resets the strike count.
            this.emptyResultAttempts = 0;
        }
        List<IdWithRange> idsToRedownload = new ArrayList<IdWithRange>();
        // If the number of already-added ids equals the number fetched in this pass, the callback
        // forgets them and every id of the pass is skipped on the restart.
        if(alreadyAddedIds.size() == lastFetchedIds.size()) {
            retrievalCallback.forgetAddedIds(lastFetchedIds);
            lastFetchedIds.forEach(id -> idsToRedownload.add(new IdWithRange(id, retrievalCallback.getRange())));
        }
        alreadyAddedIds.forEach(id -> idsToRedownload.add(new IdWithRange(id, retrievalCallback.getRange())));
        Logs.info("Removed ids we already added from IDs to fetch: " + alreadyAddedIds);
        Logs.info("Missing IDs that we failed to download: " + missingIds);
        // Missing ids are skipped on restart only for the main source, and retrieve() then fetches
        // them in its second pass. Inside that pass they stay queued, so its restart requests them
        // again.
        if(!(batchSource instanceof IdBatchSource)) {
            Logs.info("Remove those IDs from IDs to download and try again at the end");
            missingIds.forEach(id -> idsToRedownload.add(new IdWithRange(id, retrievalCallback.getRange())));
        }
        return idsToRedownload;
    }

    /**
     * Pulls batches until the source returns an empty one or progress is canceled, and returns
     * whether any non-empty batch was seen. Ids are recorded only after retrieveBatch returns, so
     * a batch whose retrieval throws is not in lastFetchedIds.
     */
    private boolean fetchBatch(BatchSource source, final List<String> lastFetchedIds) throws DatabaseServiceException {
        boolean fetchedAny = false;
        while (!progress.isCanceled()) {
            IdBatch paged = source.nextBatch();
            Logs.info("NCBI told us there were " + paged.getCount() + " results to fetch in this batch:");
            Logs.fine(paged.getIds().toString());
            if(paged.isEmpty()) {
                break;
            }
            fetchedAny = true;
            retrievalCallback.retrieveBatch(paged);
            lastFetchedIds.addAll(paged.getIds());
        }
        return fetchedAny;
    }

    /**
     * Batch source over a fixed id list, used for the missing-id pass. fetchedIds holds the ids
     * handed out since the last markDownloaded, so that ids [a,b,c] with batch size 2 give [a,b],
     * then [c], then an empty batch that ends fetchBatch.
     */
    private class IdBatchSource extends BatchSource {

        private List<String> remainingIds;
        private Set<String> fetchedIds = new HashSet<String>();

        public IdBatchSource(List<String> remainingIds) { 
            this.remainingIds = remainingIds;
        }

        @Override
        public void markDownloaded(List<IdWithRange> fetched) {
            // Clearing the handed-out set lets the restarted pass give out every id still
            // remaining.
            fetchedIds.clear();
            fetched.forEach(i -> remainingIds.remove(i.id));
        }

        @Override
        public long getProgressValue() {
            return 0;
        }

        @Override
        public IdBatch nextBatch() throws DatabaseServiceException {
            List<String> currentIds = new ArrayList<String>();
            for(String id : remainingIds) {
                if(!fetchedIds.contains(id)) {
                    currentIds.add(id);
                }
                // The batch size comes from the retriever's main source, not from this one.
                if (currentIds.size() == batchSource.getBatchSize()) {
                    break;
                }
            }
            fetchedIds.addAll(currentIds);
            // Every batch carries the callback's current range.
            return new IdBatch(retrievalCallback.getRange(), currentIds);
        }
    }
}
