/*
 * Extends the GenBank document retriever so that contig summary records are not returned as
 * documents but start further downloads of their contigs or sequences. Each such download gets its
 * own progress tracker from a shared ProgressAggregator, which sends the sum of all trackers'
 * progress to the original callback. Exceptions from those downloads are stored during processing,
 * and checkErrors must be called afterwards to raise them.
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

import unnamed.GenBankDocumentRetriever;

public class GenBankContigDownloader extends GenBankDocumentRetriever {
    /**
     * Wraps the callback in a new aggregator; dbName becomes the source id, and fetchLimit becomes
     * the count passed to each contig retrieval.
     */
    static public GenBankContigDownloader create(String baseNote, RetrieveCallback callback, String dbName, int fetchLimit) {
        return new GenBankContigDownloader(baseNote, new ProgressAggregator(callback), dbName, fetchLimit);
    }
    private final String sourceId;

    private final ProgressAggregator callbackHolder;

    final private int contigCount;

    private GenBankContigDownloader(String baseNote, ProgressAggregator progressAggregator, String sourceId, int contigCount) {
        super(baseNote, progressAggregator.callback);
        this.callbackHolder = progressAggregator;
        this.contigCount = contigCount;
        this.sourceId = sourceId;
        // Rejects every source id except the GenBank nucleotide one, which processDocument looks
        // up and casts to NCBIGenBankService.
        if(!sourceId.equals("NCBI_nucleotide_gbc")) {
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");
        }
    }

    private static class ProgressAggregator {
        private final RetrieveCallback callback;
        /**
         * Holds every tracker handed out by addTracker, so updateStatus can add up their progress.
         */
        private final List<ProgressTracker> trackers = new ArrayList<ProgressTracker>();

        ProgressAggregator(RetrieveCallback callback) {
            this.callback = callback;
        }

        private ProgressTracker newTracker() {
            return new ProgressTracker(callback, 0L) {
                @Override
                protected void _setStatus(String note, long totalCount, boolean reportingIncrementalTotal, long currentDownloadCount, long currentProgressCount, long currentStartIndex) {
                    // Updates this tracker's own progress first so the aggregate includes it.
                    reportProgress(currentProgressCount);
                    ProgressAggregator.this.updateStatus(note);
                }
            };
        }

        ProgressTracker addTracker() {
            ProgressTracker tracker = newTracker();
            trackers.add(tracker);
            return tracker;
        }

        /**
         * Synchronized so status updates from several trackers are summed and sent one at a time.
         */
        private synchronized void updateStatus(String note) {
            long totalProgress = 0;
            for (ProgressTracker tracker : trackers) {
                totalProgress += tracker.getProgress();
            }
            callback.setStatus(note, -1, true, -1, totalProgress, -1);
        }
    }

    /**
     * Only the latest failure of each type is kept; a later one overwrites an earlier one.
     */
    private IOException ioException = null;
    private DatabaseServiceException dbException = null;

    @Override
    protected GenBankSequenceDocument processDocument() {
        GenBankSequenceDocument doc = super.processDocument();
        // Summary records are fetched here and produce null, so the parent gets no document for
        // them; other documents pass through unchanged.
        if(doc instanceof GenBankContigSummarySequence) {
            NCBIGenBankService service = (NCBIGenBankService) PluginUtilities.getGeneiousService(sourceId);
            // contig summaries are downloaded here instead of being returned; failures are rethrown by checkErrors()
            ContigSequenceType contigType = ((GenBankContigSequence)doc).getContigType();
            try {
                // Summary-type contigs go through retrieveContigs with contigCount; any other
                // contig type retrieves the record's own sequence.
                if(contigType instanceof ContigSequenceType.ContigSummaryType) {
                    ((ContigSequenceType.ContigSummaryType)contigType).retrieveContigs((GenBankContigSummarySequence)doc, service, callbackHolder.addTracker(), contigCount);
                } else {
                    NCBIGenBankService.retrieveSequences(callbackHolder.addTracker(), Collections.singletonList(doc));
                }
            }
            catch (IOException e) {
                ioException = e;
            }
            catch (DatabaseServiceException e) {
                dbException = e;
            }
            return null;
        }
        return doc;
    }

    /**
     * Checks the stored IOException first, so if both kinds failed, the DatabaseServiceException
     * is not thrown.
     */
    public void checkErrors() throws DatabaseServiceException, IOException {
        if(ioException != null) {
            throw ioException;
        }
        if(dbException != null) {
            throw dbException;
        }
    }
}
