/*
 * Fetches popset summary records as eSummaryResult/DocSum elements on a single thread and parses
 * each one into a PopSetSummaryDocument. It also rescales the progress total using how many
 * documents each fetch batch has yielded on average. fetch, addDocument and setBytesFetched share
 * the counters below. The total is captured on the first added document, before the average can
 * become non-zero.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrieverTask;

import org.jdom.Element;

class PopSetSummaryRetriever extends EntrezFetchRetriever {

    PopSetSummaryRetriever(String toolName, String email, RetrieveCallback callback) {
        super(callback, toolName, true, "eSummaryResult", "DocSum", email);
    }

    @Override
    protected PluginDocument parseDocument(Element element) {
        return new PopSetSummaryDocument(element);
    }

    @Override
    protected RetrieverTask createFetchTask() {
        // Routing through newFetchTask makes the batch counting below apply to every fetch.
        return newFetchTask();
    }

    /**
     * Counts batches that have finished fetching.
     */
    private int progressSteps = 0;
    /**
     * Average number of documents per finished batch. It is zero until a document has arrived and
     * a batch has finished. For example, 6 documents over 2 batches gives 3.
     */
    private float progressFraction = 0;
    /**
     * The progress total as it stood before any rescaling, recorded once on the first addDocument;
     * -1 means not yet recorded.
     */
    private long totalProgress = -1;
    private int documentsRetrieved = 0;

    /**
     * Once addDocument has rescaled the total, setBytesFetched stops doing so.
     */
    private boolean progressEstimated;

    @Override
    protected FetchTask newFetchTask() {
        return new FetchTask(this) {
            @Override
            protected void fetch(IdBatch idBatch) {
                super.fetch(idBatch);
                progressSteps++;
                // Recomputed after each batch. Documents added while later batches are still
                // running raise the next average.
                progressFraction = (float) documentsRetrieved / (float) progressSteps;
            }
        };
    }

    @Override
    protected void setBytesFetched(long bytesFetched) {
        // For example, an original total of 10 with an average of 3 sets the total to 30.
        if (!progressEstimated && progressFraction != 0) {
            progress.setTotal(Math.round(totalProgress * progressFraction));
        }
        // The byte total is reported as unknown (-1) until the average exists.
        long totalBytes = progressFraction == 0 ? -1 : progress.getTotal();
        if (statusListener.setStatus(null, totalBytes, true, -1, bytesFetched, -1)) {
            progress.refresh();
        }
    }


    @Override
    protected void addDocument(PluginDocument document, SequenceRange sequenceRange) {
        // Recording the total here, before documentsRetrieved rises, keeps later rescaling based
        // on the original total and not on an already scaled one.
        if (totalProgress == -1) {
            totalProgress = progress.getTotal();
        }
        documentsRetrieved++;
        if (progressFraction > 0) {
            progress.setTotal(Math.round(totalProgress * progressFraction));
            progressEstimated = true;
        }
        super.addDocument(document, sequenceRange);
    }

    @Override
    protected int getThreadCount() {
        return 1;
    }

}
