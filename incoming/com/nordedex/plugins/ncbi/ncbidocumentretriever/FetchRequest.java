package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.Interval2;
import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One batch of NCBI record ids to fetch, with the part of each sequence to fetch. An empty batch means the
 * source of ids is exhausted.
 */
public class FetchRequest {
    private final Interval2 range;
    private final List<String> ids;
    private final Set<String> idsToExclude = new HashSet<String>();

    /** A batch fetching whole records. */
    public FetchRequest(List<String> ids) {
        this(Interval2.WHOLE_SEQUENCE, ids);
    }

    /**
     * @param range the part of each sequence to fetch (1-based; negative ends are open)
     */
    public FetchRequest(Interval2 range, List<String> ids) {
        this.range = range;
        this.ids = Collections.unmodifiableList(new ArrayList<String>(ids));
    }

    /**
     * @param range the part of each sequence to fetch (1-based; negative ends are open)
     */
    public FetchRequest(SequenceRange range, List<String> ids) {
        this(new Interval2(range.getStart(), range.getEnd()), ids);
    }

    public List<String> getIds() {
        return ids;
    }

    public Interval2 getRange() {
        return range;
    }

    /** @return the number of ids in the batch */
    public int getCount() {
        return ids.size();
    }

    /** @return true if the batch is empty, so there is nothing more to fetch */
    public boolean isExhausted() {
        return ids.isEmpty();
    }

    /**
     * @return ids whose documents must not be added when this batch is fetched; add to it to exclude ids
     */
    public Set<String> getIdsToExclude() {
        return idsToExclude;
    }
}
