/*
 * Fetches popset eSummary DocSum elements as PopSetSummaryDocuments while scaling the progress
 * total to the number of documents returned per fetch. The Fetch made by createFetch updates the
 * running average after each fetch. addDocument and setStatus multiply the progress total seen at
 * the first added document by that average. Everything runs on one fetch thread.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.IntRange;

import org.jdom.Element;

class PopSetSummaryRetriever extends ElementDocumentRetriever {
    /**
     * Counts completed fetches and is the divisor for averageDocsPerFetch.
     */
    private int fetchCount = 0;
    private float averageDocsPerFetch = 0f;
    /**
     * The progress total recorded at the first added document, before any scaling; -1 until then.
     */
    private long initialProgress = -1;
    private int documentsAdded = 0;

    /**
     * Set once addDocument has scaled the total, so setStatus stops setting it again.
     */
    private boolean hasProgressEstimate = false;

    PopSetSummaryRetriever(String database, String email, RetrieveCallback callback) {
        // DocSum elements under eSummaryResult are the ones parsed into documents.
        super(callback, database, true, email, "eSummaryResult/DocSum");
    }

    @Override
    public PluginDocument parseElement(Element element) {
        return new PopSetSummaryDocument(element);
    }

    @Override
    protected DocumentFetcher.Fetch createFetch() {
        return new DocumentFetcher.Fetch(this) {
            @Override
            protected void afterFetch(IdBatch fetchedIds, NcbiFilteredSaxHandler handler) {
                super.afterFetch(fetchedIds, handler);
                // average number of documents returned per fetch
                ++PopSetSummaryRetriever.this.fetchCount;
                // Running average over all fetches so far: for example, 40 documents after 2
                // fetches gives 20.
                PopSetSummaryRetriever.this.averageDocsPerFetch = (float)PopSetSummaryRetriever.this.documentsAdded/PopSetSummaryRetriever.this.fetchCount;
            }
        };
    }

    @Override
    protected void setStatus(long documentTotal) {
        // For example, with an initial total of 5 and an average of 20, the total becomes 100; the
        // expected count sent to the callback is -1 until an average exists.
        if(!hasProgressEstimate && averageDocsPerFetch != 0) {
            progress.setTotal((int) Math.round(initialProgress*averageDocsPerFetch));
        }
        long expectedTotalCount = averageDocsPerFetch == 0 ? -1 : progress.getTotal();
        boolean canceled = callback.setStatus(null, expectedTotalCount, true, -1, documentTotal, -1);
        if(canceled) {
            // A cancel reported by the callback is passed on to the progress object.
            progress.cancel();
        }
    }

    @Override
    protected void addDocument(PluginDocument pluginDoc, IntRange range) {
        if(initialProgress == -1) {
            initialProgress = progress.getTotal();
        }
        documentsAdded++;
        // Each added document rescales the total with the latest average; nothing changes until
        // the first fetch has finished.
        if(averageDocsPerFetch > 0) {
            int expectedProgress = Math.round(initialProgress*averageDocsPerFetch);
            progress.setTotal(expectedProgress);
            hasProgressEstimate = true;
        }
        super.addDocument(pluginDoc, range);
    }

    @Override
    protected int numFetchThreads() {
        return 1;
    }
}
