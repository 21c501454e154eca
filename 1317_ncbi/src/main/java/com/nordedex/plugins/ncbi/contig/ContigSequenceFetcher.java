/*
 * Runs the GenBank fetch, and for each contig summary record fetches the records it is assembled
 * from instead of returning the record. WGS-style contigs go through
 * WgsContigAnnotations.retrieveWgsContigs, and other contigs through
 * NCBIGenBankService.retrieveContigs. Both send their results to a fresh task tracker, and
 * StatusAggregator sums the counts of all tasks and passes them to the original callback. Errors
 * from this work are stored, and throwIfFailed must be called after fetching to surface them.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.ProgressTracker;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.GenBankSequenceFetcher;

public class ContigSequenceFetcher extends GenBankSequenceFetcher {
    private final String sourceId;
    private final StatusAggregator statusHandler;
    private final int batchSize;

    /**
     * Wraps callback in a StatusAggregator; the base fetcher and the status reports use that same
     * callback.
     */
    public static ContigSequenceFetcher create(String userText, RetrieveCallback callback, String sourceId, int batchSize) {
        return new ContigSequenceFetcher(userText, new StatusAggregator(callback), sourceId, batchSize);
    }

    /**
     * Shares one callback among the per-contig tasks and reports their combined count as the
     * overall total.
     */
    private static class StatusAggregator {
        private final RetrieveCallback callback;
        private final List<ProgressTracker> fetchers = new ArrayList<>();

        StatusAggregator(RetrieveCallback callback) {
            this.callback = callback;
        }

        private ProgressTracker createTask() {
            return new ProgressTracker(callback, 0) {
                @Override
                protected void _setStatus(String string, long i, boolean b, long i1, long overallTotal, long overallCurrent) {
                    updateCount(overallTotal);
                    reportStatus(string);
                }
            };
        }

        ProgressTracker newTask() {
            ProgressTracker tracker = createTask();
            fetchers.add(tracker);
            return tracker;
        }

        /**
         * Synchronized so that updates from several tasks compute and send their sums one at a
         * time.
         */
        private synchronized void reportStatus(String string) {
            long tracked = 0;
            for (ProgressTracker fetcher : fetchers) {
                tracked += fetcher.getCount();
            }
            callback.setStatus(string, -1, true, -1, tracked, -1);
        }
    }

    /**
     * Only the most recent failure of each kind is kept.
     */
    private IOException ioException = null;
    private DatabaseServiceException databaseException = null;

    private ContigSequenceFetcher(String userText, StatusAggregator callback, String sourceId, int batchSize) {
        super(userText, callback.callback);
        statusHandler = callback;
        this.batchSize = batchSize;
        this.sourceId = sourceId;
        // The fields are set before this check, but construction still fails for any source other
        // than the GenBank service; retrieveNext casts the service to NCBIGenBankService.
        if(!sourceId.equals("NCBI_nucleotide_gbc")){
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");
        }
    }

    /**
     * Non-contig documents pass through unchanged. A contig summary starts a download of its
     * pieces and yields null, with its own task tracker from statusHandler. An IOException or
     * DatabaseServiceException is stored rather than thrown.
     */
    @Override
    protected GenBankSequenceDocument retrieveNext() {
        GenBankSequenceDocument doc = super.retrieveNext();
        if (!(doc instanceof GenBankContigSummarySequence)) {
            return doc;
        }
        NCBIGenBankService nbs = (NCBIGenBankService) PluginUtilities.getGeneiousService(sourceId);
        ContigAnnotations contigs = ((GenBankContigSequence) doc).getContigs2();
        try {
            if (contigs instanceof ContigAnnotations.WgsContigAnnotations) {
                ContigAnnotations.WgsContigAnnotations wgsContigs = (ContigAnnotations.WgsContigAnnotations) contigs;
                wgsContigs.retrieveWgsContigs((GenBankContigSummarySequence)doc, nbs, statusHandler.newTask(), batchSize);
            } else {
                NCBIGenBankService.retrieveContigs(statusHandler.newTask(), Collections.singletonList(doc));
            }
        } catch (IOException e) {
            ioException = e;
        } catch (DatabaseServiceException e) {
            databaseException = e;
        }
        return null; // contig documents are delivered through the callback instead
    }

    /**
     * An IOException is thrown in preference to a DatabaseServiceException when both occurred.
     */
    public void throwIfFailed() throws DatabaseServiceException, IOException {
        if (ioException != null) {
            throw ioException;
        }
        if (databaseException != null) {
            throw databaseException;
        }
    }
}
