/*
 * Fetches eSummary DocSum elements as PopSetSummaryDocuments and estimates a total byte length for
 * progress. After each batch it records the ratio of documents received to batches processed, and
 * scales the first known progress length by that ratio. The estimate and the fetched byte count go
 * to the callback, which can cancel the fetch.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ResultReporter;
import com.nordedex.plugins.ncbi.blast.ncbiblast.parsing.XmlResultHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListRetriever;

import org.jdom.Element;

class PopSetSummaryRetriever extends IdListRetriever {
    private final RetrieveCallback callback;
    /**
     * Set once an estimate has been applied when a document arrived.
     */
    private boolean totalEstimated;
    private int processedCount = 0;
    private float progressRatio = 0;
    /**
     * The progress length seen at the first document; -1 until then.
     */
    private long expectedTotal = -1;
    private int receivedCount = 0;

    PopSetSummaryRetriever(String databaseName, String docType, RetrieveCallback callback) {
        super(callback, databaseName, true, docType, "eSummaryResult/DocSum");
        this.callback = callback;
    }

    public PluginDocument parseDocument(Element e) {
        return new PopSetSummaryDocument(e);
    }

    @Override
    protected EutilsRetriever.FetchTask newTask() {
        return new EutilsRetriever.FetchTask(this) {
            @Override
            protected void processBatch(IdBatch idBatch, XmlResultHandler reportCallback) {
                super.processBatch(idBatch, reportCallback);
                ++processedCount;
                // Documents per processed batch; 3 documents after 2 batches give 1.5.
                progressRatio = (float) receivedCount / processedCount;
            }
        };
    }

    @Override
    protected void reportBytes(long fetched) {
        // Until the ratio is known the total is reported as -1 (unknown). With an expected total
        // of 10 and a ratio of 1.5, the length becomes 15.
        if (!totalEstimated && progressRatio != 0) {
            progress.setLength(Math.round(expectedTotal * progressRatio));
        }
        long totalBytes = progressRatio == 0 ? -1 : progress.getLength();
        // A true return from the callback cancels the fetch.
        if (callback.setStatus(null, totalBytes, true, -1, fetched, -1)) {
            progress.cancel();
        }
    }

    @Override
    protected void addDocumentAndReport(PluginDocument document, ResultReporter reportCallback) {
        if (expectedTotal == -1) {
            expectedTotal = progress.getLength();
        }
        ++receivedCount;
        if (progressRatio > 0) {
            progress.setLength(Math.round(expectedTotal * progressRatio));
            totalEstimated = true;
        }
        super.addDocumentAndReport(document, reportCallback);
    }

    @Override
    protected int getTaskCount() {
        // A single fetch task runs all batches.
        return 1;
    }
}
