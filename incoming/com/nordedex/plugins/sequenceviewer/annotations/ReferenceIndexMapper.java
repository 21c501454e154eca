package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * A value per sequence, kept in step as sequences are moved, reordered and removed.
 */
public class ReferenceIndexMapper<T> extends SparseList<T> {

    public ReferenceIndexMapper(int length, boolean allowNullIndex) {
        super(length, allowNullIndex);
    }

    /** Removes the value of a removed sequence; later sequences move up one place. */
    public void remove(int index) {
        int size = size();
        if (index < size - 1) {
            move(index + 1, size - 1, -1);
        }
        set(size - 1, null);
        setLength(size - 1);
    }

    /**
     * @return where a sequence index ends up when the sequences from..to (inclusive) move by diff
     */
    public static int shiftIndex(int index, int from, int to, int diff) {
        return adjustIndexForMove(index, from, to, diff);
    }
}
