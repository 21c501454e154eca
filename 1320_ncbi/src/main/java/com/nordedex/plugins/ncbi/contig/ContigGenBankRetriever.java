package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.DownloadProgressCallback;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A GenBankSequenceBuilder that, when the built record is a contig summary, uses the ncbi service again to download the contig.
 */
public class ContigGenBankRetriever extends GenBankSequenceBuilder {

    /**
     * Sums bytes across every downloader it handed out and reports the total as one status to the
     * wrapped callback.
     */
    private static class ProgressTracker {
        private final RetrieveCallback callback;
        private final List<DownloadProgressCallback> downloaders = new ArrayList<DownloadProgressCallback>();

        /**
         * @param callback The callback to delegate to
         */
        ProgressTracker(RetrieveCallback callback) {
            this.callback = callback;
        }

        private DownloadProgressCallback createDownloader() {
            return new DownloadProgressCallback(callback, 0L) {
                @Override
                protected void _setStatus(String message, long totalNumberOfDocuments, boolean numberIsApproximate, long numberOfMinutesRemaining, long numberOfBytesLoaded, long numberOfBytesTotal) {
                    // Records this downloader's own byte count before the combined total is
                    // reported.
                    setBytesDownloaded(numberOfBytesLoaded);
                    reportStatus(message);
                }
            };
        }

        DownloadProgressCallback addDownloader() {
            DownloadProgressCallback downloader = createDownloader();
            downloaders.add(downloader);
            return downloader;
        }

        /**
         * Synchronized so concurrent downloaders each report a total summed under the lock.
         * Document count, time and total bytes are passed as -1.
         */
        private synchronized void reportStatus(String status) {
            long completed = 0;
            for (DownloadProgressCallback downloader : downloaders) {
                completed += downloader.getBytesDownloaded();
            }
            callback.setStatus(status, -1, true, -1, completed, -1);
        }
    }

    private final String sourceId;
    private final ProgressTracker status;
    private final int maxDocuments;

    /**
     * Creates a new ContigGenBankRetriever
     * 
     * @param accession The accession number of the contig to fetch
     * @param callback A callback to delegate status updates to when downloading
     * @param sourceId The geneious service ID of the geneious service that is being used to fetch the contig or segments of it.
     * @param maxDocuments the maximum number of documents to download when fetching the contig or segments
     * @return the new retriever
     */
    public static ContigGenBankRetriever create(final String accession, final RetrieveCallback callback, final String sourceId, int maxDocuments) {
        return new ContigGenBankRetriever(accession, new ProgressTracker(callback), sourceId, maxDocuments);
    }

    private ContigGenBankRetriever(String accession, ProgressTracker tracker, String sourceId, int maxDocuments) {
        super(accession, tracker.callback);
        this.status = tracker;
        this.maxDocuments = maxDocuments;
        this.sourceId = sourceId;
        // Only the GenBank nucleotide service is accepted, because createDocument casts the
        // looked-up service to NCBIGenBankService.
        if(!sourceId.equals("NCBI_nucleotide_gbc")) {
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");

        }
    }

    /**
     * Failures inside createDocument are stored here and rethrown later by clearRecord.
     */
    private IOException ioException = null;
    private DatabaseServiceException serviceException = null;

    @Override
    protected GenBankSequenceDocument createDocument() {
        // Ordinary records are returned as built; a contig summary starts a second download
        // instead.
        GenBankSequenceDocument document = super.createDocument();
        if(document instanceof GenBankContigSummarySequence) {
            NCBIGenBankService service = (NCBIGenBankService)PluginUtilities.getGeneiousService(sourceId);
            ContigSource contigSource = ((GenBankContigSequence) document).getContigSource();
            try {
                // Fetchable sources download the contig through the service with a fresh
                // downloader and the document limit; other sources are retrieved as a single
                // document.
                if(contigSource instanceof ContigSource.Fetchable) {
                    ((ContigSource.Fetchable)contigSource).fetch((GenBankContigSummarySequence) document, service, status.addDownloader(), maxDocuments);
                } else {
                    NCBIGenBankService.retrieveDocuments(status.addDownloader(), Collections.singletonList(document));
                }
            } catch(IOException e) {
                ioException = e;
            } catch (DatabaseServiceException e) {
                serviceException = e;
            }
            // Null is returned for a contig summary whether the fetch worked or failed, so the
            // summary itself is never passed on.
            return null;
        } else {
            return document;
        }
    }

    /**
     * Rethrows the first stored failure, the IOException before the service exception; does
     * nothing if both are null. Neither field is reset.
     */
    public void clearRecord() throws DatabaseServiceException, IOException {
        if(ioException != null) {
            throw ioException;
        }
        if(serviceException != null) {
            throw serviceException;
        }
    }
}
