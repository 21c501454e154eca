/*
 * Hands out ids grouped by sequence range, and each request holds ids of one range only. Groups
 * are built from parallel id and range lists, with one id per group, or from a map from range to
 * ids. nextBatch walks the groups in order in slices of up to 200 ids. markProcessed removes
 * finished ids, drops groups left empty and restarts from the first group.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IdRangeSource extends IdSource {


    private final List<IdGroup> groups = new ArrayList<IdGroup>();

    public static IdRangeSource ofRanges(List<String> ids, List<SequenceRange> ranges) {
        return new IdRangeSource(ids, ranges);
    }

    public static IdRangeSource ofMap(Map<SequenceRange, List<String>> ranges) {
        return new IdRangeSource(ranges);
    }

    private IdRangeSource(Map<SequenceRange, List<String>> map) {
        for (Map.Entry<SequenceRange, List<String>> entry : map.entrySet()) {
            groups.add(new IdGroup(entry.getKey(), entry.getValue()));
        }
    }

    private IdRangeSource(List<String> ids, List<SequenceRange> ranges) {
        // The two lists pair up by index, so the i-th id gets the i-th range.
        assert ids.size() == ranges.size() : " ranges and ids must be same length ";
        for (int i = 0; i < ids.size(); i++) {
            groups.add(new IdGroup(ranges.get(i), Collections.singletonList(ids.get(i))));
        }
    }

    @Override
    public long getProgressValue() {
        return 0;
    }

    @Override
    public void initialize(ProgressCallback callback) {

        super.initialize(callback);
        // The expected count is the number of groups, not the number of ids.
        callback.setExpectedCount(groups.size());

    }

    /**
     * Together these mark the next slice: groupIndex is the group and offset is the start position
     * within that group's ids.
     */
    int groupIndex = 0;
    int offset = 0;

    @Override
    public void markProcessed(List<ProcessedEntry> entries) {

        for (int i = entries.size() - 1; i >= 0; i--) {
            ProcessedEntry entry = entries.get(i);
            for (IdGroup group : groups) {
                // Only the first group with an equal range is touched. Removing a group inside the
                // for-each is followed at once by break, so iteration never continues over the
                // changed list.
                if (group.key.equals(entry.range)) {
                    group.values.remove(entry.id);
                    if (group.values.size() == 0) {
                        groups.remove(group);
                    }
                    break;
                }
            }
        }
        groupIndex = 0;
        offset = 0;
    }

    @Override
    public FetchRequest nextBatch() {


        if (groupIndex >= groups.size()) {
            return new FetchRequest(new ArrayList<String>());
        }
        IdGroup idGroup = groups.get(groupIndex);

        // Example: a group of 450 ids yields 0-200, 200-400 and 400-450, then moves on to the next
        // group with offset 0.
        int end = Math.min(offset + 200, idGroup.values.size());
        FetchRequest fetchRequest = new FetchRequest(idGroup.key, new ArrayList<String>(idGroup.values.subList(offset, end)));

        if (end == idGroup.values.size()) {

            groupIndex++;
            offset = 0;
        } else {
            offset += 200;
        }

        return fetchRequest;
    }

    @Override
    protected int getStep() {
        return 1;
    }

    private static class IdGroup {

        final SequenceRange key;
        final List<String> values;

        IdGroup(SequenceRange key, List<String> values) {
            this.key = key;
            // Copies the ids into an ArrayList so that markProcessed can remove from them even
            // when the input was an immutable singleton list.
            this.values = new ArrayList<String>(values);
        }
    }
}
