package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.IntList;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of indexes (into some other array) that can be used wherever an {@link IntList}
 * is expected, and sorted by a comparison of the things the indexes refer to.
 */
public class IndexList extends IntList.Array {

    private static final int DEFAULT_CAPACITY = 10;

    public IndexList() {
        super(DEFAULT_CAPACITY);
    }

    public IndexList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * A list holding a copy of the given indexes.
     */
    public IndexList(int[] indexes) {
        super(indexes.length);
        for (int index : indexes) {
            add(index);
        }
    }

    /**
     * Same as {@link #add(int)}.
     */
    public void append(int index) {
        add(index);
    }

    /**
     * Same as {@link #get(int)}.
     */
    public int getValue(int position) {
        return get(position);
    }

    /**
     * Same as {@link #set(int, int)}.
     */
    public void setValue(int position, int index) {
        set(position, index);
    }

    /**
     * @return a copy of the indexes from start (inclusive) to end (exclusive)
     */
    public int[] toArray(int start, int end) {
        return toIntArray(start, end);
    }

    /**
     * Sorts the indexes (stably) in the order the comparator gives.
     */
    public void sort(IndexComparators.IndexComparator comparator) {
        List<Integer> indexes = new ArrayList<Integer>(size());
        for (int i = 0; i < size(); i++) {
            indexes.add(get(i));
        }
        indexes.sort(comparator::compare);
        for (int i = 0; i < indexes.size(); i++) {
            set(i, indexes.get(i));
        }
    }
}
