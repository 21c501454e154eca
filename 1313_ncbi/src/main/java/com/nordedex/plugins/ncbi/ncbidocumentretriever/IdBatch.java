/*
 * Holds an ordered list of ids to fetch together, optionally tagged with one range. Each
 * constructor copies the ids it is given, and getRange returns the first range, or
 * Interval.UNDEFINED when there is none.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.Interval;

import java.util.ArrayList;
import java.util.List;

public class IdBatch {
    private final List<String> ids = new ArrayList<String>();
    private final List<Interval> ranges = new ArrayList<Interval>();

    protected IdBatch(Interval range, List<String> ids) {
        this.ids.addAll(ids);
        this.ranges.add(range);
    }

    public IdBatch(List<String> ids) {
        this.ids.addAll(ids);
    }

    protected IdBatch(String id) {
        ids.add(id);
    }

    int size() {
        return ids.size();
    }

    public boolean hasRanges() {
        return !ranges.isEmpty();
    }

    public List<String> copyIds(){
        // Returns a new list built by an ArrayList subclass, so changing it never alters the
        // batch.
        return new ArrayList<String>(){
            {
                addAll(ids);
            }
        };
    }

    public Interval getRange() {
        return hasRanges() ? ranges.get(0) : Interval.UNDEFINED;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
