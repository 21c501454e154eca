/*
 * Holds the ids for one request, with an optional single SequenceRange that every id in the batch
 * shares.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.ArrayList;
import java.util.List;

public class IdBatch {
    private final List<String> ids = new ArrayList<String>();
    private final List<SequenceRange> ranges = new ArrayList<SequenceRange>();

    protected IdBatch(SequenceRange range, List<String> idList) {
        ids.addAll(idList);
        ranges.add(range);
    }

    public IdBatch(List<String> idList) {
        ids.addAll(idList);
    }

    int size() {
        return ids.size();
    }

    public boolean hasRanges() {
        return !ranges.isEmpty();
    }

    public List<String> getIds() {
        // Returns a fresh copy, so callers cannot change the batch.
        return new ArrayList<String>(){{addAll(ids);}};
    }

    SequenceRange getRange(int i) {
        // Batches built without a range report SequenceRange.NONE.
        return hasRanges() ? ranges.get(i) : SequenceRange.NONE;
    }
}
