package com.nordedex.utilities;

import java.util.List;

/**
 * Utilities for operating efficiently on arrays
 */
public class ArrayUtilities {

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private ArrayUtilities() {
    }

    /**
     * swaps two elements in an array. no bounds checking.
     *
     * @param array array to modify
     * @param i1    first element to swap
     * @param i2    second element to swap
     * @param <T>   type of element in the array
     */
    public static <T> void swap(T[] array, int i1, int i2) {
        T t = array[i1];
        array[i1] = array[i2];
        array[i2] = t;
    }

    /**
     * swaps two elements in an array. no bounds checking.
     *
     * @param array array to modify
     * @param i1    first element to swap
     * @param i2    second element to swap
     */
    public static void swap(int[] array, int i1, int i2) {
        int t = array[i1];
        array[i1] = array[i2];
        array[i2] = t;
    }

    /**
     * moves the elements with index between <code>start</code> and <code>end</code> to the right by <code>shift</code> places.
     * for example, <code>move(array, 10, 13, 5)</code> would shift the elements at position 10, 11, 12, and 13 to
     * positions 15, 16, 17 and 18 respectively. Precondition: <code>start &lt;= end</code>
     *
     * @param array array to move
     * @param start smallest index of elements to move
     * @param end   largest index of elements to move
     * @param shift number of places to move
     * @param <T>   type of element in the array
     */
    public static <T> void move(T[] array, int start, int end, int shift) {
        // Both the block and its shifted position must lie inside the array; these checks only run
        // when assertions are enabled.
        assert start >= 0 && start < array.length;
        assert start + shift >= 0 && start + shift < array.length;

        assert end >= 0 && end < array.length;
        assert end + shift >= 0 && end + shift < array.length;

        assert start <= end;

        // The block is copied aside first, because the slide below overwrites part of it whenever
        // the shift is smaller than the block.
        int count = end - start + 1;
        Object[] t = new Object[count];
        for (int i = 0; i < count; i++) {
            t[i] = array[start + i];
        }

        // A positive shift pulls the elements just past the block leftwards into the gap the block
        // leaves. For start 10, end 13, shift 5, count is 4, so elements 14..18 land in 10..14.
        if (shift > 0) {
            // The length works out to shift. System.arraycopy handles overlapping source and
            // destination as if it went through a temporary copy.
            System.arraycopy(array, start + count, array, start, start + shift - start);
        } else {
            // A negative shift walks downwards so each source is read before it is overwritten.
            // For start 10, end 13, shift -3, positions 13, 12 and 11 take 9, 8 and 7, and the
            // block then lands in 7..10.
            for (int i = end; i > end + shift; i--) {
                array[i] = array[i - count];
            }
        }

        // The saved block is written last, into start + shift .. end + shift.
        for (int i = 0; i < count; i++) {
            //noinspection unchecked
            array[start + i + shift] = (T) t[i];
        }
    }

    /**
     * does the same as {@link #move(T[], int, int, int)} with a list
     *
     * @param list  list to move
     * @param start smallest index of elements to move
     * @param end   largest index of elements to move
     * @param shift number of places to move
     * @param <T>   type of element in the array
     */
    public static <T> void move(List<T> list, int start, int end, int shift) {
        assert start >= 0 && start < list.size();
        assert start + shift >= 0 && start + shift < list.size();

        assert end >= 0 && end < list.size();
        assert end + shift >= 0 && end + shift < list.size();

        assert start <= end;

        // Same steps as the array version, using get and set only. On a linked list each call
        // walks the list, so the cost grows with the index.
        int count = end - start + 1;
        Object[] t = new Object[count];
        for (int i = 0; i < count; i++) {
            t[i] = list.get(start + i);
        }

        if (shift > 0) {
            for (int i = start; i < start + shift; i++) {
                list.set(i, list.get(i + count));
            }
        } else {
            for (int i = end; i > end + shift; i--) {
                list.set(i, list.get(i - count));
            }
        }

        for (int i = 0; i < count; i++) {
            //noinspection unchecked
            list.set(start + i + shift, (T) t[i]);
        }
    }


    /**
     * does the same as {@link #move(T[], int, int, int)} with an array of ints
     *
     * @param array array to modify
     * @param start smallest index of elements to move
     * @param end   largest index of elements to move
     * @param shift number of places to move
     */
    public static void move(int[] array, int start, int end, int shift) {
        assert start >= 0 && start < array.length;
        assert start + shift >= 0 && start + shift < array.length;

        assert end >= 0 && end < array.length;
        assert end + shift >= 0 && end + shift < array.length;

        assert start <= end;

        // Primitive copy of the array algorithm; the saved block is restored with one arraycopy.
        int count = end - start + 1;
        int[] t = new int[count];
        System.arraycopy(array, start, t, 0, count);
        if (shift > 0) {
            System.arraycopy(array, start + count, array, start, start + shift - start);
        } else {
            for (int i = end; i > end + shift; i--) {
                array[i] = array[i - count];
            }
        }
        System.arraycopy(t, 0, array, start + shift, count);
    }


    /**
     * does the same as {@link #move(T[], int, int, int)} with an array of booleans
     *
     * @param array array to modify
     * @param start smallest index of elements to move
     * @param end   largest index of elements to move
     * @param shift number of places to move
     */
    public static void move(boolean[] array, int start, int end, int shift) {
        assert start >= 0 && start < array.length;
        assert start + shift >= 0 && start + shift < array.length;

        assert end >= 0 && end < array.length;
        assert end + shift >= 0 && end + shift < array.length;

        assert start <= end;

        // Same steps as the int version.
        int count = end - start + 1;
        boolean[] t = new boolean[count];
        System.arraycopy(array, start, t, 0, count);
        if (shift > 0) {
            System.arraycopy(array, start + count, array, start, start + shift - start);
        } else {
            for (int i = end; i > end + shift; i--) {
                array[i] = array[i - count];
            }
        }
        System.arraycopy(t, 0, array, start + shift, count);
    }


    /**
     * reorders an array so that the new element ordering, <code>b</code>, satisfies <code>b[i] = a[ordering[i]]</code>
     * <code>ordering</code> must specify each index in the range <code>0&lt;=ordering[i]&lt;a.length</code> exactly once
     *
     * @param array    array to reorder
     * @param ordering specifies for each index <code>i</code> which item of <code>array</code> goes there
     * @param <T>      type of element in the array
     */
    public static <T> void reorder(T[] array, int[] ordering) {
        assert array.length == ordering.length;

        // The result is built in a separate array, so every read at line 204 sees the original
        // order. Applying the permutation in place would lose elements to earlier writes.
        Object[] temp = new Object[array.length];
        System.arraycopy(array, 0, temp, 0, array.length);

        // The fresh object cannot equal any element already in the array, so it marks slots that
        // are still unfilled.
        Object t = new Object();
        for (int i = 0; i < array.length; i++) {
            temp[i] = t;
        }

        for (int i = 0; i < array.length; i++) {
            temp[i] = array[ordering[i]];
        }

        for (int i = 0; i < array.length; i++) {
            if (temp[i] == t) {
                throw new IllegalArgumentException("ordering array must specify each index exactly once");
            }
        }

        // The array is written only after the check above, so a thrown exception leaves it
        // unchanged.
        for (int i = 0; i < array.length; i++) {
            //noinspection unchecked
            array[i] = (T) temp[i];
        }
    }

    /**
     * Sorts two int arrays in parallel. The i'th element of a is save tied together with the i'th element of b. The
     * arrays are sorted by the value in the first array, ties broken by the value in the second array.
     *
     * @param a array of elements to sort.
     * @param b array of elements to sort.
     */
    public static void sortTwinIntArrays(int[] a, int[] b) {
        // Sorts the whole of both arrays; b must be at least as long as a.
        sortTwinIntArrays(a, b, 0, a.length);
    }

    /**
     * Sorts three int arrays in parallel. The i'th element of a is save tied together with the i'th element of b and
     * the i'th element of c. The arrays are sorted by the value in the first array, ties broken by the second and
     * then the third array.
     *
     * @param a array of elements to sort.
     * @param b array of elements to sort.
     * @param c array of elements to sort
     */
    public static void sortTripleIntArrays(int[] a, int[] b,  int[] c) {
        sortTripleIntArrays(a, b, c, 0, a.length);
    }

    /**
     * Orders by the first pair and falls back to the second pair only on a tie. The x and y names
     * refer to the compared positions, not to the arrays.
     */
    private static int compareTwin(int x1, int y1, int x2, int y2) {
        int r = x1 - y1;
        if (r != 0) {
            return r;
        } else {
            return x2 - y2;
        }
    }

    /**
     * Three-level version of compareTwin: the first pair, then the second, then the third.
     */
    private static int compareTriple(int x1, int y1, int x2, int y2, int x3, int y3) {
        int r = x1 - y1;
        if (r != 0) {
            return r;
        } else {
            int r2 = x2 - y2;
            if (r2 != 0) {
                return r2;
            } else {
                return x3 - y3;
            }
        }
    }

    /**
     * Sorts two int arrays in parallel. The i'th element of a is save tied together with the i'th element of b. The
     * arrays are sorted by the value in the first array, ties broken by the value in the second array.
     * Adapted from {@link #sortTwinIntArrays(int[], int[])} which is the unbound version.
     *
     * @param a array of elements to sort.
     * @param b array of elements to sort.
     * @param fromIndex index of first element.
     * @param length number of elements to sort.
     */
    public static void sortTwinIntArrays(int[] a, int[] b, int fromIndex, int length) {

        // Ranges of fewer than 7 elements use an insertion sort. Each element sinks left, swapping
        // in both arrays, until its predecessor is not larger.
        if (length < 7) {
            for (int i = fromIndex; i < length + fromIndex; i++)
                for (int j = i; j > fromIndex &&
                    (compareTwin( a[j - 1], a[j], b[j - 1], b[j]) > 0); j--) {
                    swapTwin(a, b, j, j-1);
                }

            return;
        }

        // Choose a partition element, v
        int m = fromIndex + (length >> 1); // Small arrays, middle element
        // A length of exactly 7 keeps the middle element. Above 40, medians of three spaced
        // samples, s = length / 8 apart, feed a final median of three. For length 48, s is 6.
        if (length > 7) {
            int l = fromIndex;
            int n = fromIndex + length - 1;
            if (length > 40) { // Big arrays, pseudomedian of 9
                int s = length / 8;
                l = medianOfThreeTwin(a, b, l, l + s, l + 2 * s);
                m = medianOfThreeTwin(a, b, m - s,  m, m + s);
                n = medianOfThreeTwin(a, b, n - 2 * s, n - s, n);
            }
            m = medianOfThreeTwin(a, b, l, m, n); // Mid-size, med of 3
        }
        // The pivot values are copied out because partitioning swaps the element at m away.
        int v1 = a[m];
        int v2 = b[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a1 = fromIndex, b1 = a1, c = fromIndex + length - 1, d = c;
        // Three-way partition. Elements equal to the pivot collect at the far left
        // (fromIndex..a1-1) and far right (d+1..end). Smaller ones sit in a1..b1-1 and larger ones
        // in c+1..d. The loop stops once b1 passes c.
        while(true) {
            // Skip elements less than the pivot value but not equal
            // start from the left
            while ((b1 <= c) && (compareTwin(a[b1], v1,
                    b[b1], v2) <= 0)) {
                if ((compareTwin(a[b1], v1,
                        b[b1], v2) == 0)) {
                    // if equal, swap this one to the left
                    swapTwin(a, b, a1++, b1);
                }
                b1++;
            }
            // Now the element at b1 must be either greater than the pivot value
            // or equal to the pivot.

            // Skip elements greater than the pivot value but not equal
            // start from the right
            while ((b1 <= c) && (compareTwin(a[c], v1,
                    b[c], v2) >= 0)) {
                if (compareTwin(a[c], v1,
                        b[c], v2) == 0) {
                    // if equal, swap this one to the right
                    swapTwin(a, b, c, d--);
                }
                c--;
            }
            // The element at c must be either greater than the pivot value
            // or equal to the pivot.

            // If we find b1 and c cross when b1 crosses over to the right
            // (i.e. b1 > c) then we break

            if (b1 > c) break;
            // if b1 hasn't crossed to the right then the element at b1 is greater than
            // the pivot value.
            // start swapping elements to the right
            swapTwin(a, b, b1++, c--);
        }

        // Now swap the equal elements which were swapped to the edges
        // of the range to around the middle.
        // After swapping a1 points to the position of the first element
        // from the left that was equal to the pivot
        // c will point to the position of the first element from the right
        // which was greater then the pivot.

        int endPoint = fromIndex + length;
        // Equal elements at the left edge are swapped with the tail of the smaller-than section,
        // so the equal elements end up just before b1. Only the shorter of the two runs needs
        // moving. For example, 2 equal and 5 smaller means s is 2.
        int s = Math.min(a1-fromIndex, b1-a1); // number of equal element or number
        // of values less than the pivot on the left side, whichever is less
        swapTwinRange(a, b, fromIndex, b1 - s, s);
        // Mirror step on the right: the equal elements end up just after the greater-than section.
        s = Math.min(d - c, endPoint - d - 1); // number of equal element or number of
        // values greater than the pivot on the right side, whichever is less
        swapTwinRange(a, b, b1, endPoint - s, s);

        // Recusively sort
        if ((s = b1 - a1) > 1)
            sortTwinIntArrays(a, b, fromIndex, s);
        // Only the strictly smaller and strictly larger sections are recursed into; pivot-equal
        // elements are already in their final place.
        if ((s = d - c) > 1)
            sortTwinIntArrays(a, b, endPoint - s, s);
    }

    /**
     * Sorts three int arrays in parallel. The i'th element of a is save tied together with the i'th element of b and
     * the i'th element of c. The arrays are sorted by the value in the first array, ties broken by the second and
     * then the third array.
     * Adapted from {@link #sortTwinIntArrays(int[], int[], int, int)} which has more explanation.
     *
     * @param a array of elements to sort.
     * @param b array of elements to sort.
     * @param c array of elements to sort
     * @param fromIndex index of first element.
     * @param length number of elements to sort.
     */
    public static void sortTripleIntArrays(int[] a, int[] b,
                                           int[] c, int fromIndex, int length) {

        // Insertion sort on smallest arrays
        if (length < 7) {
            // Same insertion sort as the twin version, comparing all three arrays.
            for (int i = fromIndex; i < length + fromIndex; i++)
                for (int j = i; j > fromIndex &&
                    (compareTriple( a[j - 1], a[j], b[j - 1], b[j], c[j-1], c[j]) > 0); j--) {
                    swapTriple(a, b, c, j, j-1);
                }

            return;
        }

        // Choose a partition element, v
        int m = fromIndex + (length >> 1); // Small arrays, middle element
        if (length > 7) {
            int l = fromIndex;
            int n = fromIndex + length - 1;
            if (length > 40) { // Big arrays, pseudomedian of 9
                int s = length / 8;
                l = medianOfThreeTriple(a, b, c, l, l + s, l + 2 * s);
                m = medianOfThreeTriple(a, b, c, m - s,  m, m + s);
                n = medianOfThreeTriple(a, b, c, n - 2 * s, n - s, n);
            }
            m = medianOfThreeTriple(a, b, c, l, m, n); // Mid-size, med of 3
        }
        // All three pivot values are copied out before any swaps.
        int v1 = a[m];
        int v2 = b[m];
        int v3 = c[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a1 = fromIndex, b1 = a1, c1 = fromIndex + length - 1, d = c1;
        // Same three-way partition as the twin version, with c1 standing in for c, because c names
        // the third array here.
        while(true) {
            // Skip elements less than the pivot value but not equal
            // start from the left
            while (b1 <= c1 && compareTriple(a[b1], v1,
                    b[b1], v2, c[b1], v3) <= 0) {
                if (compareTriple(a[b1], v1,
                        b[b1], v2, c[b1], v3) == 0) {
                    // if equal, swap this one to the left
                    swapTriple(a, b, c, a1++, b1);
                }
                b1++;
            }
            // Now the element at b1 must be either greater than the pivot value
            // or equal to the pivot.

            // Skip elements greater than the pivot value but not equal
            // start from the right
            while (b1 <= c1 && compareTriple(a[c1], v1,
                    b[c1], v2, c[c1], v3) >= 0) {
                if (compareTriple(a[c1], v1,
                        b[c1], v2, c[c1], v3) == 0) {
                    // if equal, swap this one to the right
                    swapTriple(a, b, c, c1, d--);
                }
                c1--;
            }
            // The element at c must be either greater than the pivot value
            // or equal to the pivot.

            // If we find b1 and c cross when b1 crosses over to the right
            // (i.e. b1 > c) then we break

            if (b1 > c1) break;
            // if b1 hasn't crossed to the right then the element at b1 is greater than
            // the pivot value.
            // start swapping elements to the right
            swapTriple(a, b, c, b1++, c1--);
        }

        // Now swap the equal elements which were swapped to the edges
        // of the range to around the middle.
        // After swapping a1 points to the position of the first element
        // from the left that was equal to the pivot
        // c will point to the position of the first element from the right
        // which was greater then the pivot.

        int endPoint = fromIndex + length;
        // Same edge-to-middle move of the equal elements as the twin version.
        int s = Math.min(a1-fromIndex, b1-a1); // number of equal element or number
        // of values less than the pivot on the left side, whichever is less
        swapTripleRange(a, b, c, fromIndex, b1 - s, s);
        s = Math.min(d - c1, endPoint - d - 1); // number of equal element or number of
        // values greater than the pivot on the right side, whichever is less
        swapTripleRange(a, b, c, b1, endPoint - s, s);

        // Recusively sort
        if ((s = b1 - a1) > 1)
            sortTripleIntArrays(a, b, c, fromIndex, s);
        if ((s = d - c1) > 1)
            sortTripleIntArrays(a, b, c, endPoint - s, s);
    }

    /**
     * Swaps position x and position y in both arrays together, keeping the rows aligned.
     */
    private static void swapTwin(int[] a, int[] b, int x, int y) {
        int t = a[x];
        a[x] = a[y];
        a[y] = t;
        t = b[x];
        b[x] = b[y];
        b[y] = t;
    }

    private static void swapTriple(int[] a, int[] b, int[] c, int x, int y) {
        int t = a[x];
        a[x] = a[y];
        a[y] = t;
        t = b[x];
        b[x] = b[y];
        b[y] = t;
        t = c[x];
        c[x] = c[y];
        c[y] = t;
    }

    /**
     * Swaps n consecutive pairs starting at x and at y; the two ranges do not overlap at the call
     * sites.
     */
    private static void swapTwinRange(int[] a, int[] b, int x, int y, int n) {
        for (int i = 0; i < n; i++, x++, y++) {
            swapTwin(a, b, x, y);
        }
    }

    private static void swapTripleRange(int[] a, int[] b, int[] c, int x, int y, int n) {
        for (int i = 0; i < n; i++, x++, y++) {
            swapTriple(a, b, c, x, y);
        }
    }

    /**
     * Returns whichever of the three indices holds the median row under compareTwin.
     */
    private static int medianOfThreeTwin(int[] a, int[] b, int x, int y, int z) {
        return compareTwin(a[x], a[y], b[x], b[y]) < 0 ?
            (compareTwin(a[y], a[z], b[y], b[z]) < 0 ? y : compareTwin(a[x], a[z], b[x], b[z]) < 0 ? z : x)
            : (compareTwin(a[y], a[z], b[y], b[z]) > 0 ? y : compareTwin(a[x], a[z], b[x], b[z]) > 0 ? z : x);
    }

    private static int medianOfThreeTriple(int[] a, int[] b, int[] c, int x, int y, int z) {
        return compareTriple(a[x], a[y], b[x], b[y], c[x], c[y]) < 0 ?
            (compareTriple(a[y], a[z], b[y], b[z], c[y], c[z]) < 0 ? y
                : compareTriple(a[x], a[z], b[x], b[z], c[x], c[z]) < 0 ? z : x)
            : (compareTriple(a[y], a[z], b[y], b[z], c[y], c[z]) > 0 ? y
                : compareTriple(a[x], a[z], b[x], b[z], c[x], c[z]) > 0 ? z : x);
    }
}
