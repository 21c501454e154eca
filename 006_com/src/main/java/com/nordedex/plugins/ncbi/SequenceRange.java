/*
 * Holds a start and an end position fixed at construction, and NONE uses -1 for both.
 */
package com.nordedex.plugins.ncbi;

/**
 * Represents a range in a sequence.
 *
 */
public class SequenceRange {
    public final static SequenceRange NONE = new SequenceRange(-1, -1);

    private int start;
    private int end;

    public SequenceRange(int start, int end) {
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
        // For start 2 and end 5 this gives 67.
        return start*31 + end;
    }

    @Override
    public String toString() {
        return start+" to "+end;
    }
}
