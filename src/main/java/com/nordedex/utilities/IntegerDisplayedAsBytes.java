/*
 * Wraps a byte count as a Number whose ordering, equality and hash all follow the int value, while
 * toString shows it rounded to kilobytes.
 */
package com.nordedex.utilities;

/**
 * A number of bytes held as an int, displayed in KB.
 */
public class IntegerDisplayedAsBytes extends Number implements Comparable<IntegerDisplayedAsBytes> {

    protected int value;

    public IntegerDisplayedAsBytes(int value) {
        this.value = value;
    }

    public IntegerDisplayedAsBytes() {
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int compareTo(IntegerDisplayedAsBytes other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntegerDisplayedAsBytes && ((IntegerDisplayedAsBytes) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // Adding 512 before dividing rounds to the nearest KB: 1536 gives 2 KB, 511 gives 0 KB;
        // %,d adds locale grouping separators.
        long kb = (value + 512)/1024;
        return String.format("%,d KB", kb);
    }
}
