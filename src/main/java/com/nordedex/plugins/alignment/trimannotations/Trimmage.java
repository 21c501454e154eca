package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * How many residues are trimmed from the start and from the end of a sequence.
 */
class Trimmage {
    static final Trimmage EMPTY = new Trimmage(0, 0);

    final int trimAtStart;
    final int trimAtEnd;

    Trimmage(int trimAtStart, int trimAtEnd) {
        this.trimAtStart = trimAtStart;
        this.trimAtEnd = trimAtEnd;
    }

    boolean isEmpty() {
        return trimAtStart == 0 && trimAtEnd == 0;
    }

    /**
     * @param other a trimmage worked out on the part of the sequence left by this one
     * @return both trimmages together, relative to the whole sequence
     */
    Trimmage addTo(Trimmage other) {
        return new Trimmage(trimAtStart + other.trimAtStart, trimAtEnd + other.trimAtEnd);
    }

    /**
     * @return at each end the larger of the two trims
     */
    Trimmage max(Trimmage other) {
        return new Trimmage(Math.max(trimAtStart, other.trimAtStart), Math.max(trimAtEnd, other.trimAtEnd));
    }

    /**
     * @return the 1-based inclusive interval left after trimming a sequence of this length, e.g. 3..7 for
     *         trims 2 and 3 on length 10 (empty when the trims cover the whole sequence)
     */
    SequenceAnnotationInterval getNonTrimmedInterval(int sequenceLength) {
        int from = trimAtStart + 1;
        int to = Math.max(trimAtStart, sequenceLength - trimAtEnd);
        return new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.leftToRight);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Trimmage)) return false;
        Trimmage that = (Trimmage) o;
        return trimAtStart == that.trimAtStart && trimAtEnd == that.trimAtEnd;
    }

    @Override
    public int hashCode() {
        return 31 * trimAtStart + trimAtEnd;
    }

    @Override
    public String toString() {
        return trimAtStart + ":" + trimAtEnd;
    }
}
