package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.List;

/**
 * Selected sites of a sequence as sorted, non-overlapping intervals.
 */
public class SelectionIntervals {
    private final List<Interval> intervals;

    /** @param intervals sorted by start, not overlapping */
    public SelectionIntervals(List<Interval> intervals) {
        this.intervals = new ArrayList<Interval>(intervals);
    }

    public boolean isEmpty() {
        return intervals.isEmpty();
    }

    /** @return the number of intervals */
    public int size() {
        return intervals.size();
    }

    /** @return the intervals sharing at least one site with the range */
    public List<Interval> overlapping(Interval range) {
        List<Interval> result = new ArrayList<Interval>();
        for (Interval interval : intervals) {
            if (interval.getMin() < range.getMaxExclusive() && range.getMin() < interval.getMaxExclusive()) {
                result.add(interval);
            }
        }
        return result;
    }
}
