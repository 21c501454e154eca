/*
 * Immutable pair of residue counts trimmed from the start and from the end of a sequence, with
 * value equality and helpers for combining trims.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

public class TrimOffsets {
    public final int start;
    public final int end;

    public TrimOffsets(int start, int end) {
        this.start = start;
        this.end = end;
    }

    TrimOffsets plus(TrimOffsets other) {
        return new TrimOffsets(start + other.start, end + other.end);
    }

    /**
     * Converts the offsets to the kept region as 1-based inclusive positions; 20:21 on length 100
     * gives 21 to 79.
     */
    SequenceAnnotationInterval toInterval(int length) {
        return new SequenceAnnotationInterval(start + 1, length - end, SequenceAnnotationInterval.Direction.leftToRight);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrimOffsets that = (TrimOffsets) o;

        return end == that.end && start == that.start;

    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + end;
        return result;
    }

    @Override
    public String toString() {
        return start + ":" + end;
    }

    /**
     * Takes the larger trim at each end separately; for example, 5:0 and 2:3 give 5:3.
     */
    TrimOffsets max(TrimOffsets other) {
        int start = Math.max(this.start, other.start);
        int end = Math.max(this.end, other.end);
        return new TrimOffsets(start, end);
    }

    static final TrimOffsets ZERO = new TrimOffsets(0, 0);

    /**
     * Compares by value, so any 0:0 instance counts, not just ZERO.
     */
    boolean isZero() {
        return equals(ZERO);
    }
}
