/*
 * Holds a start and end int pair, with EMPTY as one shared (-1, -1) marker; the fields have no
 * setters, and nothing checks that start is at most end.
 */
package com.nordedex.plugins.ncbi;

/**
 * Simple range class for integers.
 */
public class IntRange {
    public static final IntRange EMPTY = new IntRange(-1, -1);
    private int start;
    private int end;

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int hashCode() {
        // Combines both bounds, e.g. (2, 5) gives 31 * 2 + 5 = 67.
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return start + " to " + end;
    }
}
