/*
 * Keeps the ints in a backing array that is usually larger than the list, with size counting how
 * many leading slots are in use; slots at or past size hold stale values and are never read.
 * Mutators grow the array through ensureCapacity, which at least doubles it, so repeated add stays
 * cheap. Reads, iteration, equality, hashing and copies all stop at size, which is why clear and
 * remove only need to change the count.
 */
package com.nordedex.utilities;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable list of primitive ints (sequence indexes, positions), without boxing.
 */
public class IntList implements Iterable<Integer> {
    private int[] values;
    private int size;

    public IntList() {
        this(10);
    }

    public IntList(int initialCapacity) {
        // A requested capacity of zero or less still allocates one slot.
        values = new int[Math.max(initialCapacity, 1)];
    }

    /** A list holding a copy of the given values. */
    public IntList(int[] values) {
        // Cloning keeps later changes to the caller's array out of the list; an empty input gets a
        // fresh one-slot array instead.
        this.values = values.length == 0 ? new int[1] : values.clone();
        this.size = values.length;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " size " + size);
        }
        return values[index];
    }

    /** @return the previous value at index */
    public int set(int index, int value) {
        int old = get(index);
        values[index] = value;
        return old;
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    /** Same as {@link #add(int)}. */
    public void append(int value) {
        add(value);
    }

    public void addAll(IntList other) {
        ensureCapacity(size + other.size);
        // Also works when other is this list, since other.values is read after ensureCapacity may
        // have replaced the array.
        System.arraycopy(other.values, 0, values, size, other.size);
        size += other.size;
    }

    /** Removes the element at index and returns it. */
    public int remove(int index) {
        int old = get(index);
        // Shifts the tail left by one, e.g. size 5 removing index 1 copies the 3 values at 2..4 to
        // 1..3; the old last slot stays behind, past the new size.
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        return old;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > values.length) {
            // Grows to the larger of the request and double the length: length 10 needing 11
            // becomes 20, needing 25 becomes 25.
            values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
        }
    }

    public void clear() {
        size = 0;
    }

    /** Sorts the values in ascending order. */
    public void sort() {
        // Only the used prefix is sorted, so stale values past size never move into the list.
        Arrays.sort(values, 0, size);
    }

    /** @return a new list with the values from start (inclusive) to end (exclusive) */
    public IntList subList(int start, int end) {
        if (start < 0 || end > size || start > end) {
            throw new IndexOutOfBoundsException("subList(" + start + "," + end + ") of size " + size);
        }
        // The new list has its own array, so changing it does not change this one.
        return new IntList(Arrays.copyOfRange(values, start, end));
    }

    /** @return a copy of the values from start (inclusive) to end (exclusive) */
    public int[] subArray(int start, int end) {
        if (start < 0 || end > size || start > end) {
            throw new IndexOutOfBoundsException("subArray(" + start + "," + end + ") of size " + size);
        }
        return Arrays.copyOfRange(values, start, end);
    }

    public int[] toIntArray() {
        return Arrays.copyOf(values, size);
    }

    public int[] toArray() {
        return toIntArray();
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int next;

            public boolean hasNext() {
                return next < size;
            }

            public Integer next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                return values[next++];
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntList)) {
            return false;
        }
        IntList other = (IntList) o;
        // Only the first size slots are compared, so lists with different capacities or stale
        // tails are equal when their contents match.
        return size == other.size && Arrays.equals(values, 0, size, other.values, 0, size);
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < size; i++) {
            // Same formula as java.util.List.hashCode over the boxed values, so it matches a List
            // of the same Integers.
            h = 31 * h + values[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return Arrays.toString(toIntArray());
    }
}
