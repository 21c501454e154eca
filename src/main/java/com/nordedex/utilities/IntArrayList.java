package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.IntList;

/**
 * A growable int list that can be used wherever an {@link IntList} is expected.
 */
public class IntArrayList extends IntList.Array {

    /** An empty list with a small initial capacity. */
    public IntArrayList() {
        this(10);
    }

    public IntArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * A list holding a copy of the given values.
     */
    public IntArrayList(int[] values) {
        super(values.length);
        for (int value : values) {
            add(value);
        }
    }

    /**
     * Same as {@link #get(int)}.
     */
    public int valueAt(int index) {
        return get(index);
    }
}
