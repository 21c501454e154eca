/*
 * Hands out IDs in batches of at most 200, grouped by the range each ID is paired with. The
 * constructors turn parallel lists or a range-to-IDs map into groups. nextBatch walks the groups
 * in order, using entryIndex and offset as a cursor. removeIds prunes IDs already handled and
 * rewinds the cursor, so the next batch starts again from the first remaining group.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.IntRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;

public class IdRangeRetriever extends DocumentRetriever {

    private final List<IdRangeGroup> entries = new ArrayList<IdRangeGroup>();


    public static IdRangeRetriever fromIds(List<String> ids, List<Integer> gids) {
        List<IntRange> ranges = new ArrayList<IntRange>();
        for (Integer i : gids) {
            // Each gid becomes the range IntRange(0, gid), paired by position with the ID at the
            // same index.
            ranges.add(new IntRange(0, i));
        }
        return new IdRangeRetriever(ids, ranges);
    }

    public static IdRangeRetriever fromRanges(List<String> ids, List<IntRange> ranges) {
         return new IdRangeRetriever(ids, ranges);
    }

    public static IdRangeRetriever fromMap(Map<IntRange, List<String>> idToRangeMap){
        return new IdRangeRetriever(idToRangeMap);
    }

    IdRangeRetriever(Map<IntRange, List<String>> idToRangeMap) {        
        for(Map.Entry<IntRange, List<String>> entry : idToRangeMap.entrySet()) {
            entries.add(new IdRangeGroup(entry.getKey(), entry.getValue()));
        }
    }

    IdRangeRetriever(List<String> ids, List<IntRange> ranges) {

        // With assertions off, a ranges list shorter than ids fails at ranges.get instead.
        assert ids.size() == ranges.size() : " ranges and gids must be same length ";
        for (int i = 0; i < ids.size(); i++) {
            entries.add(new IdRangeGroup(ranges.get(i), Collections.singletonList(ids.get(i))));
        }

    }


    @Override
    void write(DocumentRetriever2.Monitor monitor) {
        super.write(monitor);
        // Adds one unit per group, not one per ID.
        monitor.addToTotal(entries.size());
    }

    int entryIndex = 0;
    int offset = 0;

    @Override
    void removeIds(List<String> ids, List<IntRange> ranges) {
        assert ids.size() == ranges.size();
        // Removes each ID only from the first group whose range equals its paired range, and drops
        // a group left empty. The break ends the loop right after the list changes, so iteration
        // never continues over the changed list.
        for (int i = ids.size() - 1; i >= 0; i--) {
            for (IdRangeGroup group : entries) {
                if (group.range.equals(ranges.get(i))) {
                    group.ids.remove(ids.get(i));
                    if (group.ids.size() == 0) {
                        entries.remove(group);
                    }
                    break;
                }
            }
        }
        entryIndex = 0;
        offset = 0;
    }

    private static class IdRangeGroup {
        final IntRange range;

        final List<String> ids;

        IdRangeGroup(IntRange range, List<String> ids) {
            this.range = range;
            this.ids = new ArrayList<String>(ids);
        }
    }

    @Override
    long count() {
        return 0;
    }

    @Override
    IdBatch nextBatch() throws IOException, JDOMException {
        if (entryIndex >= entries.size()) {
            // Once past the last group, an empty batch with no range is returned.
            return new IdBatch(new ArrayList<String>());
        }
        IdRangeGroup entry = entries.get(entryIndex);
        // Example: a group of 450 IDs yields slices 0-200, 200-400, then 400-450, after which the
        // cursor moves to the next group with offset 0.
        int end = Math.min(offset + 200, entry.ids.size());
        IdBatch result = new IdBatch(entry.range, new ArrayList<String>(entry.ids.subList(offset, end)));
        if (end == entry.ids.size()) {
          entryIndex++;
          offset = 0;
        } else {
          offset += 200;
        }
        return result;
    }

    @Override
    protected int getType() {
        return 1;
    }
}
