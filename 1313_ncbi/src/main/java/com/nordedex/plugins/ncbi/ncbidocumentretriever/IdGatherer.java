/*
 * Base for the sources of id batches that RetrievalTask consumes. nextBatch returns the next ids,
 * and an empty batch means gathering is finished. markRetrieved takes the keys already fetched and
 * resets the source, so gathering restarts without them.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class IdGatherer {
    public abstract void markRetrieved(List<RetrievalKey> fetched);

    protected RetrievalProgress progress;
    public abstract long getResultCount();

    public abstract IdBatch nextBatch() throws DatabaseServiceException;
    
    /**
     * Lists.transform returns a lazy view that reads each key's accession when it is accessed.
     */
    static protected List<String> idsOf(List<RetrievalKey> fetched) {
        return Lists.transform(fetched, new Function<RetrievalKey, String>() {
            public String apply(RetrievalKey key) {
                return key.accession;
            }
        });
    }

    public void setProgress(RetrievalProgress progress) {
        this.progress = progress;
    }

    /**
     * Default of 50 ids per batch. Subclasses may override it.
     */
    protected int batchSize() {
        return 50;
    }   
}
