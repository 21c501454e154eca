/*
 * Retrieves popset summary documents, one per eSummaryResult/DocSum element, and rescales the
 * progress total from a running average of summaries per fetched page. The counting task
 * increments pageCount and recomputes docsPerPage after each fetch. onDocumentRetrieved and
 * updateProgress multiply the first-seen progress total by that average. progressTotal stays -1
 * until the first document arrives.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.FetchMode;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchTask;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.XmlDocumentRetriever;

import org.jdom.Element;

class PopSetSummaryRetriever extends ElementDocumentRetriever {

    private int pageCount = 0;
    /**
     * documentCount divided by pageCount, e.g. 10 summaries over 4 pages gives 2.5; it stays zero
     * until a fetch completes after at least one document has arrived.
     */
    private float docsPerPage = 0;
    private long progressTotal = -1;
    private int documentCount = 0;

    private final RetrieveCallback retrieveCallback;
    /**
     * Set once onDocumentRetrieved has rescaled the total, after which updateProgress no longer
     * rescales it.
     */
    private boolean estimateApplied;

    PopSetSummaryRetriever(String db,String idsString, RetrieveCallback retrieveCallback) {
        super(retrieveCallback, db, true, idsString, "eSummaryResult/DocSum");
        this.retrieveCallback = retrieveCallback;

    }

    @Override
    public PluginDocument createDocument(Element element) {
        return new PopSetSummaryDocument(element);
    }

    @Override
    protected XmlDocumentRetriever.XmlFetchTask createCountingCallback() {
        return new XmlDocumentRetriever.XmlFetchTask(this) {

            @Override
            protected void runFetch(FetchRequest fetchRequest, RetrievalStep parser) {
                super.runFetch(fetchRequest, parser);
                PopSetSummaryRetriever.this.pageCount++;
                PopSetSummaryRetriever.this.docsPerPage = (float) PopSetSummaryRetriever.this.documentCount / PopSetSummaryRetriever.this.pageCount;
            }
        };
    }

    @Override
    protected void updateProgress(long max) {
        if(!estimateApplied && docsPerPage != 0) {
            // E.g. an original total of 4 with docsPerPage 2.5 gives round(10.0) = 10.
            progress.setTotal(Math.round(progressTotal * docsPerPage));
        }
        // Reports -1 as processed while no average exists; a true result from setStatus cancels
        // the progress.
        long processed = docsPerPage == 0 ? -1L : progress.getTotal();
        if (retrieveCallback.setStatus(null, processed, true, -1L, max, -1L)) {
            progress.cancel();
        }
    }

    @Override
    protected void onDocumentRetrieved(PluginDocument document, FetchMode fetchMode) {
        if(progressTotal == -1) {
            progressTotal = progress.getTotal();
        }
        documentCount++;
         if(docsPerPage > 0 ) {
             // Always rescales from the first-seen total rather than the previous estimate, so
             // repeated calls don't compound.
             progress.setTotal(Math.round(progressTotal * docsPerPage));
             estimateApplied = true;
         }
        super.onDocumentRetrieved(document, fetchMode);
    }

    @Override
    protected int getBatchSize() {
        return 1;
    }

    @Override
    protected FetchTask getCountingCallback() {
        return createCountingCallback();
    }
}
