package com.nordedex.geneious.publicapi.utilities;

import java.util.Arrays;

/**
 * An ordered list of primitive integer objects where little or no modification is required.
 */
 public abstract class IntList {

    public abstract int size();

    public abstract int get(int i);

    /**
     * @return true if this list contains no values
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * @param value The value to search for
     * @return True if this list contains the given value
     */
    public boolean contains(int value) {
        int size = size();
        for (int i = 0; i < size; i++) {
            if(get(i) == value) {
                return true;
            }
        }
        return false;
    }


    /**
     * The full range returns this list itself. Other ranges give a view that reads through to this
     * list, with no bounds check here.
     */
    public IntList subList(int start, int end) {
        if(start == 0 && end == size()) {
            return this;
        }
        return new SubList(this, start, end);
    }

    public static IntList forValues(int... values) {
        return new ReadOnlyArray(values);
    }

    public static IntList forValues(int[] values, int start, int end) {
        return new ReadOnlyArray(values, start, end);
    }

    /**
     * Wraps the caller's array without copying, so later changes to that array show through.
     */
    private static class ReadOnlyArray extends IntList{
        private final int offset;
        private final int end;
        private final int size;
        private final int[] values;

        public ReadOnlyArray(int... values) {
            this(values, 0, values.length);
        }

        /**
         * Creates a new read only array containing the values in the range [offset, end)
         *
         * @param values The original values
         * @param offset The start of the range (inclusive)
         * @param end The end of the range (exclusive)
         */
        public ReadOnlyArray(int[] values, int offset, int end) {
            this.values = values;
            this.offset = offset;
            this.end = end;
            size = end - offset;
        }

        public int size() {
            return size;
        }

        public int get(int i) {
            return values[i + offset];
        }

        @Override
        public boolean isEmpty() {
            return size == 0;
        }

        @Override
        public boolean contains(int value) {
            // Scans [offset, end) directly instead of going through get.
            for (int i = offset; i < end; i++) {
                if(values[i] == value) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A view onto parent: each get adds offset and asks parent, so nested sublists chain their
     * lookups.
     */
    private static class SubList extends IntList {
        private int size;
        private final IntList parent;
        private final int offset;

        public SubList(IntList parent, int start, int end) {
            this.parent = parent;
            this.offset = start;
            this.size = end - start;
        }

        public int size() {
            return size;
        }

        public int get(int i) {
            return parent.get(i + offset);
        }
    }

    /**
     * Dynamically Resizable array based integer list.
     */
    public static class Array extends IntList {
        private int[] values;
        private int size = 0;

        /** Creates a new dynamically resizeable list with the given initial capacity */
        public Array(int initialCapacity) {
            // A capacity of 0 is allowed; the first add grows the array to 1.
            values = new int[initialCapacity];
        }

        @Override
        public int get(int i) {
            if(i < 0 || i >= size) {
                throw new IndexOutOfBoundsException("Index = " + i + " but size is " + size);
            }
            return values[i];
        }

        public int set(int i, int value) {
            if(i < 0 || i >= size) {
                throw new IndexOutOfBoundsException("Index = " + i + " but size is " + size);
            }
            int toReturn = values[i];
            values[i] = value;
            return toReturn;
        }

        /**
         * Adds a value to the end of the list
         * @param value The value to be added to the end of the list
         */
        public void add(int value) {
            if(values == null) {
                values = new int[5];
            }
            if(size == values.length) {
                // Grows by half plus one, for example 0 to 1, 4 to 7, and 10 to 16.
                int[] newValues = new int[size + (size / 2) + 1];
                System.arraycopy(values, 0, newValues, 0, values.length);
                values = newValues;
            }
            values[size++] = value;
        }

        public int size() {
            return size;
        }

        /**
         * For compacting the list.  Makes the internal array exactly fit the size.
         */
        public void compact() {
            // After compact, the next add always has to grow the array again.
            if(values != null && values.length != size) {
                int[] newValues = new int[size];
                System.arraycopy(values, 0, newValues, 0, size);
                values = newValues;
            }
        }

        private static final int[] EMPTY_VALUES = new int[0];

        public int[] toIntArray() {
            if(size == 0) {
                // Size 0 returns one shared empty array. Every other call returns a new copy.
                return EMPTY_VALUES;
            } else {
                int[] newValues = new int[size];
                System.arraycopy(values, 0, newValues, 0, size);
                return newValues;
            }
        }

        public int[] toIntArray(int start, int end) {
            // The range [start, end) must lie within [0, size); otherwise
            // IndexOutOfBoundsException is thrown.
            if(start >= 0 && end <= size) {
                if(end == start) {
                    return EMPTY_VALUES;
                }
                int[] newValues = new int[end - start];
                System.arraycopy(values, start, newValues, 0, end - start);
                return newValues;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public void sort() {
            if(size < 2) {
                return;
            }
            // Sorts only the first size entries; spare capacity is left alone.
            Arrays.sort(values, 0 , size);
        }

        public boolean isEmpty() {
            return size == 0;
        }

        @Override
        public IntList subList(int start, int end) {
            if(start == 0 && end == size) {
                return this;
            }
            // The view shares the current internal array. set changes show through it, but once
            // add reallocates, the view keeps reading the old array.
            return IntList.forValues(values, start, end);
        }
    }
}
