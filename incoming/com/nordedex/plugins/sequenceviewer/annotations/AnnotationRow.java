package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Map;
import java.util.TreeMap;

/**
 * One row of an annotation layout: the ranges of positions already taken in it. Ranges are
 * inclusive and never overlap.
 */
public class AnnotationRow {
    /** Start of each taken range to its end, ordered by start. */
    private final TreeMap<Integer, Integer> ranges = new TreeMap<Integer, Integer>();
    private long occupiedLength;

    public AnnotationRow() {
    }

    /**
     * @param sorted whether the row is one of those searched by position; every row keeps its
     *               ranges sorted, so this changes nothing
     */
    public AnnotationRow(boolean sorted) {
    }

    /** @return a * b, or Integer.MAX_VALUE / MIN_VALUE if the product does not fit in an int */
    public static int multiplySafely(int a, int b) {
        long product = (long) a * b;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, product));
    }

    /** @return whether any position from min to max is taken */
    public boolean intersects(int min, int max) {
        Map.Entry<Integer, Integer> before = ranges.floorEntry(max);
        return before != null && before.getValue() >= min;
    }

    /** Same as {@link #intersects}. */
    public boolean overlapsRange(int min, int max) {
        return intersects(min, max);
    }

    /** Takes the positions min to max if they are all free. @return whether they were taken */
    public boolean tryAdd(int min, int max) {
        if (intersects(min, max)) {
            return false;
        }
        ranges.put(min, max);
        occupiedLength += (long) max - min + 1;
        return true;
    }

    /** Same as {@link #tryAdd(int, int)}. */
    public boolean add(int min, int max) {
        return tryAdd(min, max);
    }

    /** Same as {@link #tryAdd(int, int)}. */
    public boolean addRange(int min, int max) {
        return tryAdd(min, max);
    }

    /** Takes the positions of an interval if they are all free. @return whether they were taken */
    public boolean add(SequenceAnnotationInterval interval) {
        return tryAdd(interval.getMinimumIndex(), interval.getMaximumIndex());
    }

    /** @return whether any position is taken in both rows */
    public boolean overlaps(AnnotationRow other) {
        for (Map.Entry<Integer, Integer> range : other.ranges.entrySet()) {
            if (intersects(range.getKey(), range.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Same as {@link #overlaps}. */
    public boolean conflictsWith(AnnotationRow other) {
        return overlaps(other);
    }

    /** Takes all positions of the other row if none is taken here. @return whether they were taken */
    public boolean tryMerge(AnnotationRow other) {
        if (overlaps(other)) {
            return false;
        }
        for (Map.Entry<Integer, Integer> range : other.ranges.entrySet()) {
            tryAdd(range.getKey(), range.getValue());
        }
        return true;
    }

    /** Same as {@link #tryMerge}. */
    public boolean tryAdd(AnnotationRow other) {
        return tryMerge(other);
    }

    /** @return the number of positions taken */
    public long getOccupiedLength() {
        return occupiedLength;
    }

    /** Same as {@link #getOccupiedLength}. */
    public long getCapacity() {
        return occupiedLength;
    }
}
