package com.nordedex.utilities;

import java.util.Arrays;

/**
 * A growable list of ints kept in an array. The array and the count are public so that hot loops
 * can read them directly: the list's values are values[0] to values[size - 1].
 */
public class IntList {

    private static final int DEFAULT_CAPACITY = 10;

    public int[] values;
    public int size;

    public IntList() {
        this(DEFAULT_CAPACITY);
    }

    public IntList(int initialCapacity) {
        values = new int[Math.max(1, initialCapacity)];
    }

    /**
     * A list holding the given values (the array is used, not copied).
     */
    public IntList(int[] values) {
        this.values = values;
        this.size = values.length;
    }

    public void add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, Math.max(1, size * 2));
        }
        values[size++] = value;
    }

    /**
     * Same as {@link #add(int)}.
     */
    public void append(int value) {
        add(value);
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " but size is " + size);
        }
        return values[index];
    }

    public int size() {
        return size;
    }

    public boolean contains(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the values (stably) in the order the comparator gives.
     */
    public void sort(IndexComparators.IndexComparator comparator) {
        Integer[] boxed = new Integer[size];
        for (int i = 0; i < size; i++) {
            boxed[i] = values[i];
        }
        Arrays.sort(boxed, comparator::compare);
        for (int i = 0; i < size; i++) {
            values[i] = boxed[i];
        }
    }

    /**
     * Empties the list, keeping its capacity.
     */
    public void clear() {
        size = 0;
    }

    /**
     * @return a copy of the values from start (inclusive) to end (exclusive)
     */
    public int[] subArray(int start, int end) {
        if (start < 0 || end > size || start > end) {
            throw new IndexOutOfBoundsException("Range " + start + " to " + end + " but size is " + size);
        }
        return Arrays.copyOfRange(values, start, end);
    }

    /**
     * Same as {@link #subArray(int, int)}.
     */
    public int[] toArray(int start, int end) {
        return subArray(start, end);
    }

    /**
     * @return a copy of all the values
     */
    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }

    /**
     * Same as {@link #toArray()}.
     */
    public int[] toIntArray() {
        return toArray();
    }
}
