/*
 * Holds the shared cancellation flag and expected total for one retrieval; it also adds search
 * progress to worker bytes and pushes that sum to the retriever.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import jebl.util.Cancelable;

public class FetchProgress implements Cancelable {
    private boolean canceled = false;
    private final IdSearchSource search;
    private final RetrieverBase retriever;

    FetchProgress(IdSearchSource search, RetrieverBase retriever) {
        this.search = search;
        this.retriever = retriever;
    }

    /**
     * Stays -1 until a total is set; CountIdHandler treats any value of 0 or less as unset.
     */
    private long total = -1;

    public long getProgressBytes() {
        return search.getCount() + retriever.getWorkerBytes();
    }

    void reportBytes() {
        retriever.setBytesRetrieved(getProgressBytes());
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getTotal() {
        return total;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }
}
