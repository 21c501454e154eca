package com.nordedex.plugins.ncbi;

/**
 * A pair of positions in a sequence, first and second (start and end), as given: a reversed range has first
 * after second. A negative position means that end is open.
 */
public final class Interval2 {
    /** The whole sequence: both ends open. */
    public static final Interval2 WHOLE_SEQUENCE = new Interval2(-1, -1);
    /** The same as {@link #WHOLE_SEQUENCE}. */
    public static final Interval2 FULL_RANGE = WHOLE_SEQUENCE;
    /** The range used when none is given: {@link #WHOLE_SEQUENCE}. */
    public static final Interval2 DEFAULT = WHOLE_SEQUENCE;

    private final int first;
    private final int second;

    public Interval2(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    /** @return the first position */
    public int getStart() {
        return first;
    }

    /** @return the second position */
    public int getEnd() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Interval2)) {
            return false;
        }
        Interval2 other = (Interval2) o;
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        return first * 31 + second;
    }

    @Override
    public String toString() {
        return first + " to " + second;
    }
}
