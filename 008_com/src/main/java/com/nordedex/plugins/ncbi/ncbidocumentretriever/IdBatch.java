/*
 * Holds one batch of IDs, copied on construction, and at most one range they belong to; batches
 * built from a plain list have no range.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.IntRange;

import java.util.ArrayList;
import java.util.List;

public class IdBatch {

    private final List<String> ids = new ArrayList<String>();
    private final List<IntRange> ranges = new ArrayList<IntRange>();

    protected IdBatch(IntRange range, List<String> ids) {
        this.ids.addAll(ids);
        this.ranges.add(range);
    }

    public IdBatch(List<String> ids) {
        this.ids.addAll(ids);
    }

    int size() {
        return ids.size();
    }

    public boolean hasRange() {
        return !ranges.isEmpty();
    }

    public List<String> getIds() {
        // Returns a fresh copy so callers cannot change the batch's own list.
        return new ArrayList<String>() {{
            addAll(ids);
        }};
    }

    public IntRange getRange() {
        return hasRange() ? ranges.get(0) : IntRange.EMPTY;
    }
}
