/*
 * Makes the E-utilities retriever parse each ID batch with a ContigSequenceRetriever for GenBank.
 * Each batch gets its own status reporter, which forwards documents back to this retriever and
 * records that batch's downloaded bytes. Every status update sums the bytes over all batches and
 * passes the total to the callback, which must be a NestedStatusCallback. After each URL is
 * fetched, errors the parser stored during contig assembly are rethrown.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.plugins.HttpConnection;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.OffsetRetrieveCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.handlers.BlastResultHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.JDOMException;

public class ContigRetriever extends EutilsRetriever {

    private final String sourceId;

    public ContigRetriever(RetrieveCallback callback, String term, boolean isUniProt, String sequenceType, String sourceId) {
        super(callback, term, isUniProt, sequenceType);
        this.sourceId = sourceId;
    }

    /**
     * Copy-on-write lets one batch sum the totals while another batch adds its reporter; reporters
     * are never removed, so finished batches keep counting toward the total.
     */
    private final List<OffsetRetrieveCallback> statusReporters = new CopyOnWriteArrayList<>();
    @Override
    protected BlastResultHandler createRetriever(IdBatch idBatch) {
        final RetrieveCallback callback = getCallback();
        OffsetRetrieveCallback statusReporter = new OffsetRetrieveCallback(callback, 0) {

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                ContigRetriever.this.addPluginDocument(document);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                // The accession comes from the document's accession field; if that field is null,
                // toString throws.
                String accession = document.getFieldValue(DocumentField.ACCESSION_FIELD).toString();
                ContigRetriever.this.addAnnotatedDocument(document, accession);
            }

            @Override
            protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
                setDownloaded(numberOfBytesDownloaded);
                reportProgress(message);
            }

            private void reportProgress(String message) {
                long totalProgress = 0;
                for(OffsetRetrieveCallback reporter : statusReporters) {
                    totalProgress += reporter.getDownloaded();
                }
                ((NestedStatusCallback)callback).reportBytes(message, totalProgress);
            }
        };
        statusReporters.add(statusReporter);
        // Parses as "GB" with reference index 1; create rejects any sourceId other than
        // NCBI_nucleotide_gbc with IllegalArgumentException.
        return ContigSequenceRetriever.create("GB", statusReporter, sourceId, 1);
    }


    @Override
    protected void fetchUrl(String nextUrl, HttpConnection connection, BlastResultHandler retriever) throws IOException, JDOMException, DatabaseServiceException {
        // The cast holds because createRetriever only produces ContigSequenceRetriever instances;
        // pending errors surface once per fetched URL.
        super.fetchUrl(nextUrl, connection, retriever);
        ((ContigSequenceRetriever)retriever).throwPendingErrors();
    }
}
