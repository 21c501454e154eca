/*
 * An ESummary retriever that turns each eSummaryResult/DocSum element into a
 * PopSetSummaryDocument, one per batch. It estimates the final total from the average number of
 * documents added per fetched page, scaling the original total count by that ratio. Status goes to
 * the callback, and progress is cancelled when setStatus returns true.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractNcbiRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESummaryRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchWorker;

import org.jdom.Element;

/**
 * Fetches PopSetSummaryDocuments
 */
class PopSetSummaryFetcher extends ESummaryRetriever {
    private int pagesFetched = 0;
    private float progressRatio = 0.0f;  // average number of documents added per fetched page
    private long totalCount = -1;
    private int added = 0;
    private final RetrieveCallback callback;
    private boolean doneProgressReport;

    PopSetSummaryFetcher(String searchTerm, String db, final RetrieveCallback callback) {
        super(callback, searchTerm, true, db, "eSummaryResult/DocSum");
        this.callback = callback;
    }

    @Override
    public PluginDocument createDocument(Element xml) {
        return new PopSetSummaryDocument(xml);
    }

    @Override
    protected AbstractNcbiRetriever.RetrievingFetcher createResultHandler() {        
        return new AbstractNcbiRetriever.RetrievingFetcher(this) {            
            @Override
            protected void fetch(FetchRequest request, ElementTextHandler handler) {
                super.fetch(request, handler);
                // The ratio is recomputed after every page. For example, 3 documents added over 4
                // pages gives 0.75, so a total count of 100 becomes an estimated 75.
                pagesFetched += 1;
                //noinspection IntegerDivisionInFloatingPointContext
                progressRatio = (float)added / pagesFetched;
            }
        };
    }

    @Override
    protected void updateStatus(long bytesProcessed) {
        // The estimate is applied here only until onDocumentRetrieved has applied it once. While
        // the ratio is still 0, the total passed to setStatus is -1.
        if(!doneProgressReport && progressRatio != 0) {
            progress.setTotal(Math.round(totalCount * progressRatio));
        }
        long progress = progressRatio != 0 ? this.progress.getTotal() : -1;
        if(callback.setStatus(null, progress, true, -1, bytesProcessed, -1)) {
            this.progress.cancel();
        }
    }

    @Override
    protected void onDocumentRetrieved(PluginDocument document, Interval2 fromRange) {
        // The original total is captured once, at the first document, so later rescaling never
        // compounds.
        if(totalCount == -1) {
            totalCount = progress.getTotal();
        }
        added++;
        // Once the total has been rescaled here, updateStatus stops rescaling.
        if(progressRatio > 0.0d) {
            progress.setTotal(Math.round(totalCount * progressRatio));
            doneProgressReport = true;
        }
        super.onDocumentRetrieved(document, fromRange);
    }

    @Override
    protected int getBatchSize() {
        return 1;
    }

    @Override
    protected FetchWorker getResultHandler() {
        // Each call returns a new handler instance.
        return createResultHandler();
    }
}
