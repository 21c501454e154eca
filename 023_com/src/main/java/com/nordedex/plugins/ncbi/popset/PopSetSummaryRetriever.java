/*
 * Retrieves eSummary DocSum elements one per page, turning each into a PopSetSummaryDocument, and
 * keeps the progress total scaled to the documents actually returned. The fetch task counts pages
 * and recomputes the average documents per page after each batch. onDocumentRetrieved counts
 * documents and, once an average exists, sets the total to the first-seen total times that
 * average. reportFinalProgress applies the same scaling if no document did, then reports the final
 * status.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchWorker;

import org.jdom.Element;

import unnamed.XmlElementHandler;

class PopSetSummaryRetriever extends ElementRetriever {
    private int pageCount = 0;
    /**
     * Recomputed after each batch as docCount divided by pageCount; for example 3 documents over 2
     * pages gives 1.5.
     */
    private float averageDocsPerPage = 0;
    /**
     * Stays -1 until the first document arrives, then holds the progress total seen at that moment
     * and is never updated again.
     */
    private long size = -1;
    private int docCount = 0;
    private boolean postSearchReponded;

    PopSetSummaryRetriever(String dbName, String returntype, RetrieveCallback callback) {
        super(callback, dbName, true, returntype, "eSummaryResult/DocSum");
    }

    @Override
    public PluginDocument parseElement(Element element) {
        return new PopSetSummaryDocument(element);
    }

    @Override
    protected EutilsRetriever.FetchTask createProgressListener() {
        return new EutilsRetriever.FetchTask(this) {
            @Override
            protected void fetchBatch(FetchBatch batch, XmlElementHandler xmlHandler) {
                super.fetchBatch(batch, xmlHandler);
                pageCount++;
                // Runs after the batch, so documents from this batch are already counted.
                averageDocsPerPage = ((float)docCount)/pageCount;
            }
        };
    }

    @Override
    protected void reportFinalProgress(long docCount) {
        if (!this.postSearchReponded && this.averageDocsPerPage != 0) {
            // Example: size 10 and average 1.5 give a total of 15.
            progress.setTotal(Math.round(this.size * this.averageDocsPerPage));
        }
        // When no page has produced a document yet, the average is 0 and -1 is reported instead of
        // a total.
        long y =  (averageDocsPerPage == 0) ? -1 : progress.getTotal();
        // A true result from setStatus cancels the progress.
        if (retrieveCallback.setStatus(null, y, true, -1, docCount, -1)) {
            progress.cancel();
        }
    }

    @Override
    protected void onDocumentRetrieved(PluginDocument document, SequenceRange qrange) {
        if (size == -1) {
            size = progress.getTotal();
        }
        docCount++;

        if (averageDocsPerPage > 0) {
            progress.setTotal(Math.round(this.size * this.averageDocsPerPage));
            this.postSearchReponded = true;
        }

        super.onDocumentRetrieved(document, qrange);
    }


    @Override
    protected int getPageSize() {
        // One item per page, so each batch counted in pageCount is one page.
        return 1;
    }

    @Override
    protected FetchWorker createHandler() {
        return createProgressListener();
    }
}
