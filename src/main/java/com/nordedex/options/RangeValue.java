package com.nordedex.options;

/**
 * A range of residues between two 1-based inclusive bounds, the value of a {@link RangeOption}.
 * Written and read back as "start-end".
 */
public class RangeValue {
    private final int start;
    private final int end;

    public RangeValue(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * @param string text as written by {@link #toString()}, "start-end"
     * @throws IllegalArgumentException if the text is not two integers separated by '-'
     */
    public static RangeValue parse(String string) {
        int dash = string == null ? -1 : string.indexOf('-', 1);
        if (dash < 0) {
            throw new IllegalArgumentException("Not a range: " + string);
        }
        try {
            return new RangeValue(Integer.parseInt(string.substring(0, dash).trim()), Integer.parseInt(string.substring(dash + 1).trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a range: " + string, e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RangeValue && ((RangeValue) obj).start == start && ((RangeValue) obj).end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
