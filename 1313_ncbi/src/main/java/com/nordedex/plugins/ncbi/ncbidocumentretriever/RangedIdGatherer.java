/*
 * Hands out ids grouped by interval. Each batch carries its group's interval, so the fetcher can
 * retrieve just that range. Groups come either from parallel lists of ids and intervals (one id
 * per group) or from a map, and integer ranges become intervals starting at 0. nextBatch walks the
 * groups in order, up to 200 ids per batch, using rangeIndex and offset as its cursor.
 * markRetrieved removes fetched ids from the group with the matching interval, drops groups that
 * become empty and rewinds the cursor.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RangedIdGatherer extends IdGatherer {
    private final List<RangeIds> ranges = new ArrayList<RangeIds>();

    public static RangedIdGatherer forIntegerRanges(List<String> ids, List<Integer> ranges) {
        List<Interval> intervals = new ArrayList<Interval>();
        // Each integer r becomes the interval from 0 to r.
        for (Integer r : ranges) intervals.add(new Interval(0, r));
        return new RangedIdGatherer(ids, intervals);
    }

    public static RangedIdGatherer forRanges(List<String> ids, List<Interval> ranges) {
        return new RangedIdGatherer(ids, ranges);
    }

    public static RangedIdGatherer forMap(Map<Interval, List<String>> ranges) {
        return new RangedIdGatherer(ranges);
    }

    RangedIdGatherer(Map<Interval, List<String>> ranges) {
        for (Map.Entry<Interval, List<String>> entry : ranges.entrySet())
            this.ranges.add(new RangeIds(entry.getKey(), entry.getValue()));

    }

    RangedIdGatherer(List<String> ids, List<Interval> intervalList) {
        // The lengths are only checked when assertions are enabled.
        assert (ids.size() == intervalList.size()) : " ranges and ids must be same length ";
        for (int i = 0; i < ids.size(); i++)
            ranges.add(new RangeIds(intervalList.get(i), Collections.singletonList(ids.get(i))));
    }

    @Override
    public void setProgress(RetrievalProgress progress) {
        super.setProgress(progress);
        // The progress length is the number of groups at the time of the call, not the number of
        // ids.
        progress.setLength(ranges.size());
    }

    /**
     * Cursor for nextBatch: the group being read and the index of the next id within it.
     */
    int rangeIndex = 0;
    int offset = 0;

    @Override
    public void markRetrieved(List<RetrievalKey> fetched) {
        // Walks the fetched keys from last to first. For each key, only the first group with an
        // equal interval is changed.
        for (int i = fetched.size()-1; i >= 0; i--) {
            RetrievalKey f = fetched.get(i);
            for (RangeIds range : ranges) {
                if (!range.range.equals(f.range)) continue;
                range.ids.remove(f.accession);
                if (range.ids.size() == 0) ranges.remove(range);
                // Leaving the loop right after a possible ranges.remove keeps the for-each from
                // carrying on over a list that was just changed.
                break;
            }
        }
        rangeIndex = 0;
        offset = 0;
    }

    @Override
    public long getResultCount() {
        return 0;
    }

    @Override
    public IdBatch nextBatch() {
        if (rangeIndex >= ranges.size()) return new IdBatch(new ArrayList<String>());
        RangeIds range = ranges.get(rangeIndex);
        // A group of 450 ids is handed out as ids 0-200, 200-400 and 400-450, and then the cursor
        // moves to the next group at offset 0.
        int limit = Math.min(offset+200, range.ids.size());
        IdBatch batch = new IdBatch(range.range, new ArrayList<String>(range.ids.subList(offset, limit)));
        if (limit == range.ids.size()) {
            rangeIndex += 1;
            offset = 0;
        } else {
            offset += 200;
        }
        return batch;
    }

    @Override
    protected int batchSize() { return 1; }

    /**
     * Copies the ids into a new ArrayList, so removals never touch the caller's lists.
     */
    private static class RangeIds {
        final Interval range;
        final List<String> ids;

        RangeIds(Interval range, List<String> ids) {
            this.range = range;
            this.ids = new ArrayList<String>(ids);
        }
    }
}
