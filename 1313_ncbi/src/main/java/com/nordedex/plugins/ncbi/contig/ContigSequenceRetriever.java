/*
 * Extends the GenBank parser so that contig summary records are not returned as parsed. Each is
 * instead assembled from its parts, or fetched as a plain GenBank document when it has no
 * assembler, through the GenBank service with a status reporter wrapping the callback. All of
 * those reporters come from a shared ProgressAggregator, which sums their downloaded bytes into
 * one status. Exceptions during assembly are stored rather than thrown, so the caller must call
 * throwPendingErrors after parsing to see them.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.OffsetRetrieveCallback;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.parsing.GenBankParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContigSequenceRetriever extends GenBankParser {

    private final String sourceId;
    private final ProgressAggregator aggregator;
    private final int referenceIndex;

    public static ContigSequenceRetriever create(String sequenceType, RetrieveCallback callback, String sourceId, int referenceAccessionIndex) {
        return new ContigSequenceRetriever(sequenceType, new ProgressAggregator(callback), sourceId, referenceAccessionIndex);
    }

    private ContigSequenceRetriever(String sequenceType, ProgressAggregator aggregator, String sourceId, int referenceIndex) {
        // The parser and the aggregator share the callback passed to create.
        super(sequenceType, aggregator.callback);
        this.aggregator = aggregator;
        this.referenceIndex = referenceIndex;
        this.sourceId = sourceId;
        // The sourceId check runs after the superclass constructor, so a bad id fails only after
        // the parser is built.
        if(!sourceId.equals("NCBI_nucleotide_gbc")) {
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");
        }
    }

    /**
     * Gives each assembly or fetch its own reporter and combines their byte counts into a single
     * status line on the shared callback.
     */
    private static class ProgressAggregator {

        private final RetrieveCallback callback;
        /**
         * Reporters are only ever added, so the reported total is cumulative over every assembly
         * this parser starts.
         */
        private final List<OffsetRetrieveCallback> statusReporters = new ArrayList<>();

        ProgressAggregator(RetrieveCallback callback) {
            this.callback = callback;
        }

        private OffsetRetrieveCallback createStatusReporter() {
            return new OffsetRetrieveCallback(callback, 0) {
                @Override
                protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
                    // Each reporter stores its own latest byte count; the status sent upward is
                    // the sum over all reporters.
                    setDownloaded(numberOfBytesDownloaded);
                    updateStatus(message);
                }
            };
        }


        OffsetRetrieveCallback newStatusReporter() {
            OffsetRetrieveCallback reporter = createStatusReporter();
            statusReporters.add(reporter);
            return reporter;
        }

        private synchronized void updateStatus(String message) {
            long totalProgress = 0;
            for(OffsetRetrieveCallback reporter : statusReporters) {
                totalProgress += reporter.getDownloaded();
            }
            // Passes -1 for document count, remaining time and total bytes, with the count marked
            // approximate.
            callback.setStatus(message, -1, true, -1, totalProgress, -1);
        }
    }

    /**
     * Only the latest exception of each kind is kept, and neither is ever cleared, so once set it
     * is rethrown on every later call.
     */
    private IOException pendingIOException = null;
    private DatabaseServiceException pendingServiceException = null;

    @Override
    protected GenBankSequenceDocument processDocument() {
        GenBankSequenceDocument result = super.processDocument();
        if(result instanceof GenBankContigSummarySequence) {
            // The service is looked up by the sourceId that the constructor restricts.
            NCBIGenBankService service = (NCBIGenBankService) PluginUtilities.getGeneiousService(sourceId);
            ContigSet contigs = ((GenBankContigSequence)result).getContigs2();
            try {
                if(contigs instanceof ContigSet.ContigAssembler) {
                    ((ContigSet.ContigAssembler) contigs).assemble((GenBankContigSummarySequence)result, service, aggregator.newStatusReporter(), referenceIndex);
                }
                else {
                    // Without a contig assembler, retrieve the document itself
                    NCBIGenBankService.retrieveGenBankDocuments(aggregator.newStatusReporter(), Collections.singletonList(result));
                }
            }
            catch (IOException e) {
                pendingIOException = e;
            }
            catch (DatabaseServiceException e) {
                pendingServiceException = e;
            }
        }
        else {
            return result;
        }
        // Contig summaries yield null in place of the parsed record; only non-contig records are
        // returned unchanged.
        return null;
    }

    /**
     * If both kinds of error are pending, the IOException is thrown and the service exception
     * stays hidden.
     */
    public void throwPendingErrors() throws DatabaseServiceException, IOException {
        if(pendingIOException != null) {
            throw pendingIOException;
        }
        if(pendingServiceException != null) {
            throw pendingServiceException;
        }
    }
}
