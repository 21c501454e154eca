package com.nordedex.utilities;

import java.util.Arrays;

/**
 * Helpers for arrays that are indexed by sequence or row number and must be kept in step when
 * rows are moved. Methods that move a range accept a null array and then do nothing.
 */
public class IndexComparators {

    private IndexComparators() {
    }

    /**
     * Compares two indexes by the things they refer to.
     */
    public interface IndexComparator {
        int compare(int index1, int index2);
    }

    /**
     * Sorts the keys into ascending order, rearranging values in the same way (ties are ordered by value).
     */
    public static void sortByKeys(int[] keys, int[] values) {
        ArrayUtilities.sortTwinIntArrays(keys, values);
    }

    /**
     * @return a copy of the array with the given length, padded with zeros or cut short
     */
    public static int[] copyOf(int[] array, int length) {
        return Arrays.copyOf(array, length);
    }

    /**
     * @return a copy of the array enlarged to the given length, padded with zeros
     */
    public static int[] grow(int[] array, int newLength) {
        return Arrays.copyOf(array, Math.max(newLength, array.length));
    }

    /**
     * Moves the elements from start to end (inclusive) by shift places; the elements passed over
     * take their place (see {@link ArrayUtilities#move(int[], int, int, int)}).
     */
    public static void shift(int[] array, int start, int end, int shift) {
        if (array != null) {
            ArrayUtilities.move(array, start, end, shift);
        }
    }

    /**
     * @see #shift(int[], int, int, int)
     */
    public static void shift(boolean[] array, int start, int end, int shift) {
        if (array != null) {
            ArrayUtilities.move(array, start, end, shift);
        }
    }

    /**
     * @see #shift(int[], int, int, int)
     */
    public static void moveRange(int[] array, int start, int end, int shift) {
        shift(array, start, end, shift);
    }

    /**
     * @see #shift(int[], int, int, int)
     */
    public static void moveRange(char[] array, int start, int end, int shift) {
        if (array == null || shift == 0) {
            return;
        }
        char[] block = Arrays.copyOfRange(array, start, end + 1);
        if (shift > 0) {
            System.arraycopy(array, end + 1, array, start, shift);
        } else {
            System.arraycopy(array, start + shift, array, end + 1 + shift, -shift);
        }
        System.arraycopy(block, 0, array, start + shift, block.length);
    }

    /**
     * @see #shift(int[], int, int, int)
     */
    public static void move(byte[] array, int start, int end, int shift) {
        if (array == null || shift == 0) {
            return;
        }
        byte[] block = Arrays.copyOfRange(array, start, end + 1);
        if (shift > 0) {
            System.arraycopy(array, end + 1, array, start, shift);
        } else {
            System.arraycopy(array, start + shift, array, end + 1 + shift, -shift);
        }
        System.arraycopy(block, 0, array, start + shift, block.length);
    }
}
