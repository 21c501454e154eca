package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.Interval2;

import java.util.List;

/**
 * Hands out the ids of NCBI records to fetch, a batch at a time.
 */
public abstract class IdSource {
    /** Number of ids in a batch unless a source says otherwise. */
    public static final int DEFAULT_STEP = 200;

    /**
     * An id that has been dealt with, and the part of the sequence that was fetched for it.
     */
    public static class ProcessedEntry {
        public final String id;
        public final Interval2 range;

        public ProcessedEntry(String id, Interval2 range) {
            this.id = id;
            this.range = range;
        }
    }

    /**
     * @return the next batch; an empty batch when there are no more ids
     */
    public abstract FetchRequest nextBatch() throws DatabaseServiceException;

    /** @return how far through its ids the source is, for progress; 0 if the source does not track it */
    public long getProgressValue() {
        return 0;
    }

    /**
     * Records ids that have been dealt with so they are not handed out again, and starts handing out the
     * remaining ones from the beginning. A source that keeps no record of its ids does nothing.
     */
    public void markProcessed(List<ProcessedEntry> entries) {
    }

    /** Drops ids that must not be handed out again; the same as {@link #markProcessed(List)} unless overridden. */
    public void removeEntries(List<ProcessedEntry> entries) {
        markProcessed(entries);
    }

    /** @return the number of ids the source will hand out in all, or 0 if unknown */
    public long getTotalCount() {
        return 0;
    }

    /** @return the number of ids in a batch */
    protected int getStep() {
        return DEFAULT_STEP;
    }
}
