/*
 * Serves ids grouped by range, in batches of at most 200 ids drawn from one group at a time.
 * Groups come either from parallel id and range lists, with one id per group, or from a map of
 * range to ids. markRetrieved removes finished items from the group with the matching range, drops
 * groups that become empty and restarts from the first group, so nextBatch then walks only what is
 * left.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.NCBIConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RangeSource extends RetrievalSource {
    private final List<RangeGroup> groups = new ArrayList<RangeGroup>();

    public static RangeSource ofIntegers(List<String> ids, List<Integer> intRanges) {
        List<NCBIConstants> ranges = new ArrayList<NCBIConstants>();
        for(Integer intRange : intRanges) {
            // Each integer becomes a range starting at 0 and ending at that value.
            ranges.add(new NCBIConstants(0, intRange));
        }
        return new RangeSource(ids, ranges);
    }

    public static RangeSource of(List<String> ids, List<NCBIConstants> ranges) {
        return new RangeSource(ids, ranges);
    }

    public static RangeSource ofMap(Map<NCBIConstants, List<String>> map) {
        return new RangeSource(map);
    }

    RangeSource(Map<NCBIConstants, List<String>> ids) {
        for(Map.Entry<NCBIConstants, List<String>> entry : ids.entrySet()) {
            groups.add(new RangeGroup(entry.getKey(), entry.getValue()));
        }
    }

    RangeSource(List<String> ids, List<NCBIConstants> ranges) {
        assert ids.size() == ranges.size() : " ranges and ids must be same length ";
        for(int i=0; i<ids.size(); ++i) {
            groups.add(new RangeGroup(ranges.get(i), Collections.singletonList(ids.get(i))));
        }

    }

    @Override
    public void setProgress(Progress progress) {
        super.setProgress(progress);
        // The progress count is the number of groups, not the number of ids.
        progress.setCount(groups.size());
    }

    int groupIndex = 0;
    int offsetInGroup = 0;

    @Override
    public void markRetrieved(List<RetrievalItem> items) {
        // Each item is removed from the first group whose range equals the item's range. Removing
        // an emptied group during iteration is safe because the loop breaks right after.
        for(int j=items.size()-1; j >= 0; --j) {
            RetrievalItem item = items.get(j);
            for(RangeGroup groupIt : groups) {
                if(!groupIt.range.equals(item.range)) continue;
                groupIt.ids.remove(item.id);
                if(groupIt.ids.size() == 0) {
                    groups.remove(groupIt);
                }
                break;
            }
        }
        // The cursor restarts at the first remaining group.
        groupIndex = 0;
        offsetInGroup = 0;
    }

    @Override
    public long getTotalCount() {
        // Reports 0, so this source supplies no total count.
        return 0;
    }

    @Override
    public RetrievalOptions nextBatch() {
        if(groupIndex >= groups.size()) {
            return new RetrievalOptions(new ArrayList<String>());
        }
        RangeGroup group = groups.get(groupIndex);
        // Takes up to 200 ids from the current group. For example, a group of 450 ids yields
        // 0–200, 200–400, then 400–450, after which the cursor moves to the next group. Batches
        // never mix groups.
        int end = Math.min(offsetInGroup + 200,  group.ids.size());
        RetrievalOptions retVal = new RetrievalOptions(group.range, new ArrayList<String>(group.ids.subList(offsetInGroup, end)));
        if(end == group.ids.size()) {
            ++groupIndex;
            offsetInGroup = 0;
        }  else {
            offsetInGroup += 200;
        }
        return retVal;

    }

    @Override
    protected int getBatchSize() {
        // Overrides the default of 50 with 1; nextBatch here uses its own fixed 200.
        return 1;
    }

    private static class RangeGroup {
        final NCBIConstants range;
        final List<String> ids;

        RangeGroup(NCBIConstants range, List<String> ids) {
            this.range = range;
            // Ids are copied into a mutable list, so removals in markRetrieved work even on
            // singleton lists and leave the caller's lists untouched.
            this.ids = new ArrayList<String>(ids);
        }
    }
}
