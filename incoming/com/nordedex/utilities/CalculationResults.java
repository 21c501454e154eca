package com.nordedex.utilities;

import java.util.Arrays;

/**
 * Per-position values (such as consensus qualities) in an array that grows as positions beyond
 * its end are set. Values are stored as bytes, so they must be between 0 and 255; positions never
 * set read as 0.
 */
public class CalculationResults {

    private final int growBy;
    private byte[] values;

    /**
     * @param initialCapacity the number of positions to make room for
     * @param growBy          how many extra positions to add when growing, beyond the one needed
     */
    public CalculationResults(int initialCapacity, int growBy) {
        this.values = new byte[initialCapacity];
        this.growBy = growBy;
    }

    /**
     * @return the number of positions there is room for without growing
     */
    public int capacity() {
        return values.length;
    }

    public int get(int position) {
        return position < values.length ? values[position] & 0xFF : 0;
    }

    /**
     * @param value from 0 to 255
     */
    public void set(int position, int value) {
        if (position >= values.length) {
            values = Arrays.copyOf(values, position + 1 + growBy);
        }
        values[position] = (byte) value;
    }
}
