/*
 * Base for sources that hand out the next batch of ids and ranges to fetch and are told which
 * items have already been retrieved. It holds the shared Progress and the default batch size used
 * by subclasses.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class RetrievalSource {
    /**
     * Set through setProgress and may be null until then; subclasses check it before use.
     */
    protected Progress progressListener;

    public abstract void markRetrieved(List<RetrievalItem> items);
    public abstract long getTotalCount();

    /**
     * gets the IDs and ranges for the next batch
     */
    public abstract RetrievalOptions nextBatch() throws DatabaseServiceException;

    /**
     * Returns a lazy live view of the items' ids rather than a copy, so changes to the item list
     * show through.
     */
    protected static List<String> toIds(List<RetrievalItem> items) {
        return Lists.transform(items, new Function<RetrievalItem, String>() {
            public String apply(RetrievalItem retrievalItem) {
                return retrievalItem.id;
            }
        });
    }

    public void setProgress(Progress progress) {
        this.progressListener = progress;

    }

    /**
     * Default number of ids per batch; subclasses may override it.
     */
    protected int getBatchSize() {
        return 50;
    }
}
