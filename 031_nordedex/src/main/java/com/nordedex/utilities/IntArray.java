/*
 * Growable list of ints whose backing array and element count are public fields; add grows data
 * when needed and toArray copies out the first size entries.
 */
package com.nordedex.utilities;

import java.util.Arrays;

public class IntArray {

    public int[] data;
    public int size;

    private int capacity;


    public IntArray(int myCapacity) {
        ensureCapacity(myCapacity);
    }

    public void ensureCapacity(int neededSize) {
        // Grows to the old capacity plus neededSize: from capacity 4, needing 5 gives 9. A
        // starting capacity of 0 leaves data null until the first add.
        if (neededSize <= capacity) return;

        capacity = capacity + neededSize;
        int[] newData = new int[capacity];

        if (data != null) {
            System.arraycopy(data, 0, newData, 0, data.length);
        }
        data = newData;
    }

    public void add(int l) {
        size = size + 1;
        ensureCapacity(size);
        data[size-1] = l;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntArray)) return false;
        IntArray other = (IntArray) o;
        if (size != other.size) return false;
        // Compares the whole data arrays, so slots past size and array length count toward
        // equality, as they do in hashCode.
        return Arrays.equals(data, other.data);
    }


    @Override
    public int hashCode() {
        int result =  size;
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    public int[] toArray() {
        int[] ret = new int[size];
        System.arraycopy(data, 0, ret, 0, size);
        return ret;
    }
}
