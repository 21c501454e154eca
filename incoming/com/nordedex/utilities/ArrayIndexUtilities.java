package com.nordedex.utilities;

/**
 * Keeps arrays that are indexed by sequence number in step when sequences are moved or
 * reordered. Each method accepts a null array (one that hasn't been created yet) and then does nothing.
 */
public class ArrayIndexUtilities {

    private ArrayIndexUtilities() {
    }

    /**
     * Moves the elements from start to end (inclusive) by shift places; the elements passed over
     * take their place (see {@link ArrayUtilities#move(Object[], int, int, int)}).
     */
    public static <T> void shift(T[] array, int start, int end, int shift) {
        if (array != null && shift != 0) {
            ArrayUtilities.move(array, start, end, shift);
        }
    }

    /**
     * @see #shift(Object[], int, int, int)
     */
    public static void shiftInts(int[] array, int start, int end, int shift) {
        if (array != null && shift != 0) {
            ArrayUtilities.move(array, start, end, shift);
        }
    }

    /**
     * Reorders the array by the given ordering (see {@link ArrayUtilities#reorder(Object[], int[])}).
     */
    public static <T> void reorder(T[] array, int[] ordering) {
        if (array != null) {
            ArrayUtilities.reorder(array, ordering);
        }
    }
}
