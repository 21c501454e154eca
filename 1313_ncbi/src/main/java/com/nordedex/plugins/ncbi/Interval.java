/*
 * Mutable start and end pair with value equality; UNDEFINED uses -1 for both ends to mark no
 * position.
 */
package com.nordedex.plugins.ncbi;

public class Interval {
    public static final Interval UNDEFINED = new Interval(-1, -1);
    private int start;
    private int end;

    public Interval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return start + " to " + end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interval interval = (Interval)o;

        if (start != interval.start) return false;
        if (end != interval.end) return false;

        return true;
    }

    /**
     * Computes 31 * start + end, so 2 to 5 hashes to 67; changing either end while the instance is
     * a hash key makes it unfindable.
     */
    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + end;
        return result;
    }
}
