package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * One flag per sequence, for example "has unsaved residue changes". Index -1 (the consensus) may
 * be allowed too. Unset flags are false.
 */
public class ChangedSequenceSet {
    private final SparseList<Boolean> flags;

    /**
     * @param count          the number of sequences
     * @param allowNullIndex whether index -1 holds a flag too
     */
    public ChangedSequenceSet(int count, boolean allowNullIndex) {
        flags = new SparseList<Boolean>(count, allowNullIndex);
    }

    public boolean get(int index) {
        return Boolean.TRUE.equals(flags.get(index));
    }

    public boolean isSet(int index) {
        return get(index);
    }

    public void set(int index, boolean value) {
        flags.set(index, value ? Boolean.TRUE : null);
    }

    /**
     * Moves the flags of sequences from..to (inclusive) by diff places, as when those sequences
     * are moved.
     */
    public void shift(int from, int to, int diff) {
        flags.move(from, to, diff);
    }

    /**
     * Puts the flags in a new order.
     *
     * @param newOrder the old index of the sequence now at each index
     * @param map      the new index of each old index
     */
    public void remap(int[] newOrder, int[] map) {
        flags.reorder(newOrder, map);
    }

    /** Same as {@link #remap}. */
    public void reorder(int[] newOrder, int[] map) {
        remap(newOrder, map);
    }

    /** Removes the flag of a removed sequence; later sequences move up one place. */
    public void remove(int index) {
        int size = flags.size();
        if (index < size - 1) {
            flags.move(index + 1, size - 1, -1);
        }
        flags.set(size - 1, null);
        flags.setLength(size - 1);
    }
}
