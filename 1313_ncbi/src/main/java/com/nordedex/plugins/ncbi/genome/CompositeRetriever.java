/*
 * Presents several id gatherers as one source: batches come from each gatherer in list order,
 * result counts are summed across all of them, and marking ids as retrieved goes to every
 * gatherer. The shared index is reset to the first gatherer by markRetrieved.
 */
package com.nordedex.plugins.ncbi.genome;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalKey;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdGatherer;

import java.util.List;

public class CompositeRetriever extends IdGatherer {
    private final List<IdGatherer> retrievers;
    private int index = 0;

    public CompositeRetriever(List<IdGatherer> retrievers) {
        this.retrievers = retrievers;
    }

    @Override
    public void markRetrieved(List<RetrievalKey> ids) {
        index = 0;
        for(IdGatherer retriever : retrievers) {
            retriever.markRetrieved(ids);
        }
    }

    @Override
    public long getResultCount() {
        long total = 0;
        for(IdGatherer retriever : retrievers) {
            total += retriever.getResultCount();
        }
        return total;
    }

    @Override
    public IdBatch nextBatch() throws DatabaseServiceException {
        // moves on to the next retriever whenever the current one returns an empty batch
        IdBatch batch = retrievers.get(index).nextBatch();
        // Stops at the last gatherer even when it is empty, so with three gatherers that all
        // return empty batches the index ends at 2 and that empty batch is what the caller gets.
        while(batch.isEmpty() && index < retrievers.size() - 1) {
            batch = retrievers.get(++index).nextBatch();
        }
        return batch;
    }
}
