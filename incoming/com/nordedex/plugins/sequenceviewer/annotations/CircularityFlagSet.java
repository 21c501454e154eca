package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * One flag per sequence, such as whether it is circular or has changes.
 */
public class CircularityFlagSet extends ChangedSequenceSet {

    public CircularityFlagSet(int count, boolean allowNullIndex) {
        super(count, allowNullIndex);
    }

    public boolean isCircular(int index) {
        return get(index);
    }

    /** Moves the flags of the sequences first..afterLast-1 by moveCount places. */
    public void move(int moveCount, int first, int afterLast) {
        shift(first, afterLast - 1, moveCount);
    }
}
