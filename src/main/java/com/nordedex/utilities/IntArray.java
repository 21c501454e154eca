/*
 * Growable list of ints backed by a plain int[]. Its array and length fields are public, so
 * callers may read or write them directly. capacity tracks the allocated size, and add grows it
 * through ensureCapacity. main is a timing comparison against ArrayList<Integer> and raw int[]
 * loops.
 */
package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
    very light-weight, leaner and meaner class that's like an ArrayList<Integer>
    but using int[] arrays directly, without any objects.
 */
public class IntArray {

    public int[] array;
    public int length;
    /**
     * Matches array.length once ensureCapacity has run.
     */
    private int capacity;

    public IntArray(int initialCapacity) {
        ensureCapacity(initialCapacity);
    }

    public boolean hasSufficientCapacity(int length) {
        return capacity >= length;
    }

    /**
     * Grows to the old capacity plus the requested length, so a capacity of 1000 asked for 1001
     * becomes 2001; each growth triggered by add therefore roughly doubles the array.
     */
    public void ensureCapacity(int length) {
        if(length <= capacity) {
            return;
        }
        int newLength = capacity + length;
        int[] newArray = new int[newLength];
        capacity = newLength;
        if(array != null) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        array = newArray;
    }

    /**
     * length is raised first, so ensureCapacity sees the size that includes the new element.
     */
    public void add(int i) {
        length++;
        ensureCapacity(length);
        array[length - 1] = i;
    }
    /**
     * Writes anywhere within capacity without changing length.
     */
    public void set(int i, int value) {
        array[i] = value;
    }

    /**
     * Compares only the first length elements and ignores spare capacity, so two arrays of
     * different capacity can be equal.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof IntArray)) {
            return false;
        }
        IntArray otherArray = (IntArray)obj;
        if(length != otherArray.length) {
            return false;
        }
        for(int i=0; i < length; i++) {
            if(array[i] != otherArray.array[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes only the used elements, which keeps it consistent with equals.
     */
    public int hashCode() {
        return length * 31 + Arrays.hashCode(trimmedArray());
    }

    public static void main(String[] args) {
        IntArray myArray = new IntArray(1000);
        List<Integer> list = new ArrayList<Integer>(1000);
        int n = 28000000;
        long start = System.currentTimeMillis();
        for(int i=0; i < n; i++) {
            myArray.add(i);
        }
        System.out.println("IntArray took " + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        int x = 0;
        for(int i=0; i < n; i++) {
            x += myArray.array[i];
        }
        System.out.println("took " + (System.currentTimeMillis() - start) + " to calculate value =" + x);
        start = System.currentTimeMillis();
        for(int i=0; i < n/10; i++) {
            list.add(i);
        }
        System.out.println("ArrayList<Integer> took " + (System.currentTimeMillis() - start));

        // These arrays have capacity n but length 0, so the loops below write straight into array.
        IntArray myArray4 = new IntArray(n);
        start = System.currentTimeMillis();
        for(int i=0; i < n; i++) {
            myArray4.array[i] = i;
        }
        System.out.println("assign direct IntArray took " + (System.currentTimeMillis() - start));

        IntArray myArray5 = new IntArray(n);
        start = System.currentTimeMillis();
        for(int i=0; i < n; i++) {
            myArray5.set(i, i);
        }
        System.out.println("set direct IntArray took " + (System.currentTimeMillis() - start));
        IntArray myArray6 = new IntArray(n);
        start = System.currentTimeMillis();
        for(int i=0; i < n; i++) {
            // Stores i at index length and then raises length by hand, so myArray6 ends with
            // length n.
            myArray6.set(i, myArray6.length);
            myArray6.length++;
        }
        System.out.println("with length direct IntArray took " + (System.currentTimeMillis() - start));
        int[] myArray2 = new int[n];
        start = System.currentTimeMillis();
        for(int i=0; i < n; i++) {
            myArray2[i] = i;
        }
        System.out.println("own array took  " + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        x = 0;
        // Uses each value of myArray as an index into myArray6, timing an indirect lookup.
        for(int i=0; i < n; i++) {
            int j = myArray.array[i];
            x += myArray6.array[j];
        }
        System.out.println("took " + (System.currentTimeMillis() - start) + " to calculate value =" + x);
    }

    public int[] trimmedArray() {
        int[] tempArray = new int[length];
        if(length > 0) {
            System.arraycopy(array, 0, tempArray, 0, length);
        }
        return tempArray;
    }

    /**
     * Zeroes the whole backing array, not just the used part, and keeps the capacity.
     */
    public void clear() {
        Arrays.fill(array, 0);
        length = 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for(int i=0; i < length; i++) {
            if(i > 0 ) {
                sb.append(", ");
            }
            sb.append(array[i]);
        }
        sb.append("]");
        return sb.toString();
    }
}
