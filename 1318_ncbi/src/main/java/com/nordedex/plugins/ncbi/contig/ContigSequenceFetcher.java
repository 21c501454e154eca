/*
 * Parses GenBank records and, when a record is a contig summary, downloads the sequences its
 * contigs list instead of returning the summary. Each download gets its own tracker from a shared
 * aggregator, which sums the bytes of all trackers and reports them to the wrapped callback.
 * Checked exceptions from these downloads cannot leave parseBufferedXml, so they are stored.
 * clearHandlers rethrows them, and the caller runs it after each fetch.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.ProgressRetrieveCallback;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.importer.GenBankRecordHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContigSequenceFetcher extends GenBankRecordHandler {

    private final String sourceId;
    private final ProgressAggregator aggregator;
    private final int threadCount;

    /**
     * Wraps the callback in a new aggregator, so every tracker this fetcher adds later reports
     * through one combined byte count.
     */
    public static ContigSequenceFetcher create(String ignoredDoNotUse, RetrieveCallback callback, String sourceId, int threadCount) {
        return new ContigSequenceFetcher(ignoredDoNotUse, new ProgressAggregator(callback), sourceId, threadCount);
    }

    private ContigSequenceFetcher(String ignoredDoNotUse, ProgressAggregator aggregator, String sourceId, int threadCount) {
        super(ignoredDoNotUse, aggregator.callback);
        this.aggregator = aggregator;
        this.threadCount = threadCount;
        this.sourceId = sourceId;
        // Only this one service id is accepted, since parseBufferedXml looks the service up by it
        // and casts it to NCBIGenBankService; a null id throws NullPointerException here.
        if (!sourceId.equals("NCBI_nucleotide_gbc")) {
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");
        }
    }

    private static class ProgressAggregator {
        private final RetrieveCallback callback;
        private final List<ProgressRetrieveCallback> trackers = new ArrayList<ProgressRetrieveCallback>();

        ProgressAggregator(RetrieveCallback callback) {
            this.callback = callback;
        }

        private ProgressRetrieveCallback createTracker() {
            return new ProgressRetrieveCallback(callback, 0) {
                @Override
                protected void _setStatus(String status, long numberOfDocuments, boolean overrideDocumentCount, long predictedMillisecondsRemaining, long totalBytesReceived, long maxBytesDownload) {
                    setBytesDownloaded(totalBytesReceived);
                    ProgressAggregator.this.reportStatus(status);
                }
            };
        }

        ProgressRetrieveCallback addTracker() {
            ProgressRetrieveCallback tracker = createTracker();
            trackers.add(tracker);
            return tracker;
        }

        /**
         * Synchronized so concurrent trackers report one consistent sum; unknown document count,
         * remaining time and maximum bytes are sent as -1, with the count override flag true.
         */
        private synchronized void reportStatus(String status) {
            long bytes = 0;
            for (ProgressRetrieveCallback tracker : trackers) {
                bytes += tracker.getTotalBytesDownloaded();
            }
            callback.setStatus(status, -1, true, -1, bytes, -1);
        }

    }

    /**
     * Hold the last error of each kind from a summary download until clearHandlers rethrows it.
     */
    private IOException ioException = null;
    private DatabaseServiceException serviceException = null;

    @Override
    protected GenBankSequenceDocument parseBufferedXml() {
        GenBankSequenceDocument sequence = super.parseBufferedXml();
        // Summary records are expanded: a GenBankContigSource fetches full documents per accession
        // group using threadCount threads, and any other source goes through the service's static
        // contig retrieval.
        if(sequence instanceof GenBankContigSummarySequence) {
            NCBIGenBankService geneiousService = (NCBIGenBankService) PluginUtilities.getGeneiousService(sourceId);
            ContigSource contigSource = ((GenBankContigSequence) sequence).getContigs2();
           try {
               if(contigSource instanceof ContigSource.GenBankContigSource) {
                   ((ContigSource.GenBankContigSource) contigSource).retrieveFullSequences((GenBankContigSummarySequence)sequence, geneiousService, aggregator.addTracker(), threadCount);
               } else {
                   NCBIGenBankService.retrieveContigSequences(aggregator.addTracker(), Collections.singletonList(sequence));
               }
            } catch (IOException e) {
                ioException = e;
            } catch (DatabaseServiceException e) {
                serviceException = e;
            }
            // Returns null in place of the summary; for a GenBankContigSource the downloaded
            // documents reach the callback through the tracker instead.
            return null;
        } else {
            return sequence;
        }
    }

    public void clearHandlers() throws DatabaseServiceException, IOException {
        // An IOException takes precedence when both kinds were stored; with neither stored, the
        // method returns normally.
        if(ioException != null) {
            throw ioException;
        }
        if(serviceException != null) {
            throw serviceException;
        }
    }
}
