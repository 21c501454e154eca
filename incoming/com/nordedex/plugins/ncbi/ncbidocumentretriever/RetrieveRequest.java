package com.nordedex.plugins.ncbi.ncbidocumentretriever;

/**
 * One batch of ids to retrieve, with the name of what it is retrieved for (shown in progress and error messages).
 */
public class RetrieveRequest {
    private final IdBatch batch;
    private final String context;

    public RetrieveRequest(IdBatch batch, String context) {
        this.batch = batch;
        this.context = context;
    }

    public IdBatch getBatch() {
        return batch;
    }

    /** @return the name of what the batch is retrieved for */
    public String getContext() {
        return context;
    }
}
