/*
 * Pages through ids grouped by the SequenceRange they share, so each IdBatch carries one range.
 * Groups come from a map, one per key, or from parallel id and range lists, one per pair. nextPage
 * walks the groups in order, and addIds removes ids reported fetched and rewinds to the first
 * group.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.SequenceRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;

public class RangeFetcher extends PagedRetriever {
    private final List<RangeGroup> groups = new ArrayList<RangeGroup>();

    public static RangeFetcher fromIdsAndGids(List<String> ids, List<Integer> gids) {
        List<SequenceRange> ranges = new ArrayList<SequenceRange>();
        for (Integer gid : gids) {
            ranges.add(new SequenceRange(0, gid));
        }
        return new RangeFetcher(ids, ranges);
    }

    public static RangeFetcher fromRanges(List<String> ids, List<SequenceRange> ranges) {
        return new RangeFetcher(ids, ranges);
    }

    public static RangeFetcher fromMap(Map<SequenceRange, List<String>> map) {
        return new RangeFetcher(map);
    }

    RangeFetcher(Map<SequenceRange, List<String>> map) {
        for (Map.Entry<SequenceRange, List<String>> sequenceRangeListEntry : map.entrySet()) {
            groups.add(new RangeGroup(sequenceRangeListEntry.getKey(), sequenceRangeListEntry.getValue()));
        }
    }

    /**
     * Ids and ranges are paired by index, and equal ranges still get separate groups.
     */
    RangeFetcher(List<String> ids, List<SequenceRange> ranges) {
        assert ids.size() == ranges.size() : " ranges and gids must be same length ";
        for (int i = 0; i < ids.size(); i++) {
            groups.add(new RangeGroup(ranges.get(i), Collections.singletonList(ids.get(i))));
        }
    }


    int groupIndex = 0;
    int offset = 0;
    
    @Override
    void addIds(List<String> sucessfulIds, List<SequenceRange> sucessfulRanges) {
        assert sucessfulIds.size() == sucessfulRanges.size();
        // For each reported id, the search stops at the first group with an equal range; a group
        // left with no ids is dropped, and the break ends the loop over groups right after that
        // change.
        for (int i = sucessfulIds.size() -1; i >=0; i--) {
            for (RangeGroup group : groups) {
                if (!group.range.equals(sucessfulRanges.get(i))) {
                    continue;
                }
                group.ids.remove(sucessfulIds.get(i));
                if (group.ids.size() == 0) {
                    groups.remove(group);
                }
                break;
            }
        }
        groupIndex = 0;
        offset = 0;
    }

    @Override
    long getBytesDone() {
        return 0;
    }

    @Override
    IdBatch nextPage() throws IOException, JDOMException {
        if (groupIndex >= groups.size()) {
            // An empty batch marks that every group has been paged.
            return new IdBatch(new ArrayList<String>());
        }

        final RangeGroup instance = groups.get(groupIndex);
        // Takes up to 200 ids from the current group: a group of 450 yields ids 0-199, 200-399 and
        // 400-449, and the third call moves on to the next group.
        int end  = Math.min(offset + 200, instance.ids.size());

        IdBatch idBatch = new IdBatch(instance.range, new ArrayList<String>(instance.ids.subList(offset, end)));
        if (end == instance.ids.size()) {
            groupIndex++;
            offset = 0;
        } else {
            offset += 200;
        }
        return idBatch;
    }

    @Override
    protected int getPageSize() {
        return 1;
    }

    private static class RangeGroup {
        final SequenceRange range;
        final List<String> ids;

        RangeGroup(SequenceRange range, List<String> ids) {
            this.range = range;
            // Copied because addIds removes from this list, and a Collections.singletonList cannot
            // be changed.
            this.ids = new ArrayList<String>(ids);
        }
    }


}
