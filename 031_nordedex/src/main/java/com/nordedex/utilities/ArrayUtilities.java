package com.nordedex.utilities;

import java.util.List;

/**
 * Utility method for an array
 */
public class ArrayUtilities {
    /**
     * Rotate a range in the array.
     * @param array An array
     * @param start The index of the beginning of the range
     * @param end The index of the end of the range
     * @param shift The amount the array rotates. If negative, shift left, if positive, shift right
     */
    public static void rotate(Object[] array, int start, int end, int shift) {
        // These checks run only with -ea; without it, bad indices surface as
        // ArrayIndexOutOfBoundsException part way through, leaving the array partly moved.
        assert start >= 0 && start < array.length;
        assert (start + shift >= 0 && start + shift < array.length);
        assert end >= 0 && end < array.length;
        assert (end + shift >= 0 && end + shift < array.length);
        assert start <= end;

        // The range is inclusive at both ends, so start=end moves one element.
        int size = end - start + 1;

        Object[] buffer = new Object[size];
        for (int i=0; i<size; i++) {
            buffer[i] = array[start + i];
        }

        // Shifting the range right means the shift elements just after it slide back to fill the
        // space it vacates at the front.
        if (shift > 0) {
            // Example: start=2, end=4, shift=2 gives size 3, and indices 5,6 move to 2,3 before
            // the buffer lands at 4..6.
            for (int i=start; i<start+shift; i++) {
                array[i] = array[i+size];
            }
        } else {
            // A left shift walks downward from end, so each source at i-size is read before
            // anything overwrites it.
            for (int i=end; i>end+shift; i--) {
                array[i] = array[i-size];
            }
        }

        for (int i=0; i<size; i++) {
            array[start + i + shift] = buffer[i];
        }
    }

    /**
     * Rotate a range in a list.
     * @param array A list
     * @param start The index of the beginning of the range
     * @param end The index of the end of the range
     * @param shift The amount the array rotates. If negative, shift left, if positive, shift right
     */
    public static void rotate(List array, int start, int end, int shift) {
        assert start >= 0 && start < array.size();
        assert start + shift >= 0 && start + shift < array.size();
        assert end >= 0 && end < array.size();
        assert end + shift >= 0 && end + shift < array.size();
        assert start <= end;

        int size = end - start + 1;

        // The range is buffered first because the displaced elements are written over its old
        // slots.
        Object[] buffer = new Object[size];
        for (int i=0; i<size; i++) {
            buffer[i] = array.get(start + i);
        }

        // A zero shift takes this branch, where the loop does nothing and the buffer is written
        // back in place.
        if (shift > 0) {
            for (int i=start; i<start+shift; i++) {
                array.set(i, array.get(i+size));
            }
        } else {
            for (int i=end; i>end+shift; i--) {
                array.set(i, array.get(i-size));
            }
        }

        for (int i=0; i<size; i++) {
            array.set(start + i + shift, buffer[i]);
        }
    }

    /**
     * Rotate a range in the array.
     * @param array An array
     * @param start The index of the beginning of the range
     * @param end The index of the end of the range
     * @param shift The amount the array rotates. If negative, shift left, if positive, shift right
     */
    public static void rotate(int[] array, int start, int end, int shift) {
        assert start >= 0 && start < array.length;
        assert (start + shift >= 0 && start + shift < array.length);
        assert end >= 0 && end < array.length;
        assert (end + shift >= 0 && end + shift < array.length);
        assert start <= end;

        int size = end - start + 1;

        int[] buffer = new int[size];
        for (int i=0; i<size; i++) {
            buffer[i] = array[start + i];
        }

        if (shift > 0) {
            for (int i=start; i<start+shift; i++) {
                array[i] = array[i+size];
            }
        } else {
            for (int i=end; i>end+shift; i--) {
                array[i] = array[i-size];
            }
        }

        for (int i=0; i<size; i++) {
            array[start + i + shift] = buffer[i];
        }
    }

    /**
     * Rotate a range in the array.
     * @param array An array
     * @param start The index of the beginning of the range
     * @param end The index of the end of the range
     * @param shift The amount the array rotates. If negative, shift left, if positive, shift right
     */
    public static void rotate(boolean[] array, int start, int end, int shift) {
        assert start >= 0 && start < array.length;
        assert (start + shift >= 0 && start + shift < array.length);
        assert end >= 0 && end < array.length;
        assert (end + shift >= 0 && end + shift < array.length);
        assert start <= end;

        int size = end - start + 1;

        boolean[] buffer = new boolean[size];
        for (int i=0; i<size; i++) {
            buffer[i] = array[start + i];
        }

        if (shift > 0) {
            for (int i=start; i<start+shift; i++) {
                array[i] = array[i+size];
            }
        } else {
            for (int i=end; i>end+shift; i--) {
                array[i] = array[i-size];
            }
        }

        for (int i=0; i<size; i++) {
            array[start + i + shift] = buffer[i];
        }
    }

    /**
     * Permute the given array according to the given permutation.
     * Each item in the array is changed to the item at the specified index, wrt the original array.
     * E.g.
     *   original = {"John", "Paul", "Ringo", "George"}
     *   permutation = {3, 0, 2, 1}
     *   result = {"George", "John", "Ringo", "Paul"}
     * @param array the array to reorder in place
     * @param permutation for each position, the index in the original array of the item to put there
     */
    public static void permute(Object[] array, int[] permutation) {
        assert array.length == permutation.length;
        Object[] copy = new Object[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);

        // A fresh private object cannot equal any caller element, so it marks slots not yet
        // filled.
        Object INVALID_SENTINEL = new Object();

        // Mark all elements in the output as invalid
        for(int i=0; i < array.length; i++) {
            copy[i] = INVALID_SENTINEL;
        }

        // Put all the elements in, according to permutation
        for (int i=0; i<array.length; i++) {
            // Every slot is written here, so the sentinel check below never fires; a repeated
            // index copies that element twice and the element it replaces is lost. An index out of
            // range throws ArrayIndexOutOfBoundsException before the array is changed.
            copy[i] = array[permutation[i]];
        }

        // Check all elements in the output are valid
        for (int i=0; i<array.length; i++) {
            if (copy[i] == INVALID_SENTINEL) {
                throw new IllegalArgumentException("ordering array must specify each index exactly once");
            }
        }

        // Copy the result into the real output array
        for (int i=0; i<array.length; i++) {
            // The result is built in a copy because permutation indexes the original order, which
            // writing in place would overwrite.
            array[i] = copy[i];
        }
    }


    /**
     * Orders by a, then by aux. Subtraction can overflow when values differ by more than
     * Integer.MAX_VALUE, which gives the wrong sign.
     */
    private static int compare(int a, int aAux, int b, int bAux) {
        final int aVal = a;
        final int bVal = b;
        int diff = aVal - bVal;
        if (diff != 0) {
            return diff;
        } else {
            return aAux - bAux;
        }
    }

    /**
     * Sorts a range of the parallel arrays by the values in nums, breaking ties by the values in aux,
     * using a three-way partitioning quicksort.
     *
     * @param nums  the primary array to be sorted
     * @param aux   the secondary array, reordered alongside nums
     * @param left  the index of the first element to be sorted
     * @param right the number of elements to be sorted
     */
     public static void sortParallel(int[] nums, int[] aux, int left, int right) {
        // Insertion sort on small ranges
        if (right < 7) {
            // Here right is a count, so this covers indices left to left+right-1.
            for (int i = left; i < right + left; i++) {
                for (int j = i; j > left && compare(nums[j - 1], aux[j-1], nums[j], aux[j]) > 0; j--) {
                    swap(nums, aux, j, j-1);
                }
            }
            return;
        }

        // Choose the pivot: the middle element on small ranges
        int mid = left + (right >> 1);
        if (right > 7) {
            int lo = left;
            int hi = left + right - 1;

            // With more than 40 elements each of the three candidates is itself a median of three
            // spaced one eighth apart, e.g. eighth=6 when right=50.
            if (right > 40) { // on big arrays, pseudomedian of 9
                int eighth = right / 8;
                lo = medianOfThree(nums, aux, lo, lo + eighth, lo + 2 * eighth);
                mid = medianOfThree(nums, aux, mid - eighth, mid, mid + eighth);
                hi = medianOfThree(nums, aux, hi - 2 * eighth, hi - eighth, hi);
            }
            mid = medianOfThree(nums, aux, lo, mid, hi);
        }

        int pivotVal = nums[mid];
        int pivotAux = aux[mid];

        // Partition into: equal, less, greater, equal
        int lessStart = left;
        int curr = lessStart;
        int greater = left + right - 1;
        int greaterEnd = greater;

        while (true) {
            while (curr <= greater && compare(nums[curr], aux[curr], pivotVal, pivotAux) <= 0) {
                if (compare(nums[curr], aux[curr], pivotVal, pivotAux) == 0) {
                    swap(nums, aux, lessStart++, curr);
                }
                curr++;
            }
            while (greater >= curr && compare(nums[greater], aux[greater], pivotVal, pivotAux) >= 0) {
                if (compare(nums[greater], aux[greater], pivotVal, pivotAux) == 0) {
                    swap(nums, aux, greater, greaterEnd--);
                }
                greater--;
            }
            if (curr > greater) {
                break;
            }
            swap(nums, aux, curr++, greater--);
        }

        // Move the elements equal to the pivot into the middle
        int end = left + right;
        // Swaps the smaller of the left equal block and the less-than block, so the equal items
        // end just below curr.
        int difference = Math.min(lessStart - left, curr - lessStart);
        swapRange(nums, aux, left, curr - difference, difference);
        // Same for the right side: the equal block at the tail goes next to the greater-than
        // block.
        difference = Math.min(greaterEnd - greater, end - greaterEnd - 1);
        swapRange(nums, aux, curr, end - difference, difference);

        // If elements remain in the left partition, sort
        if ((difference = curr - lessStart) > 1) {
            sortParallel(nums, aux, left, difference);
        }
        // If elements remain in the right side, sort
        if ((difference = greaterEnd - greater) > 1) {
            // The greater part is the last difference items before end.
            sortParallel(nums, aux, end - difference, difference);
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(int[] nums, int[] aux, int a, int b) {
        int t = nums[a];
        nums[a] = nums[b];
        nums[b] = t;
        t = aux[a];
        aux[a] = aux[b];
        aux[b] = t;
    }

    /**
     * Swaps values between the a and b indices for a group of consecutive values.
     */
    private static void swapRange(int[] nums, int[] aux, int a, int b, int length) {
        for (int i = 0; i < length; i++, a++, b++) {
            swap(nums, aux, a, b);
        }
    }

    /**
     * Returns the index of the median of the three indexed ints.
     */
    private static int medianOfThree(int[] nums, int[] aux, int a, int b, int c) {
        // Returns whichever of a, b and c sits between the other two in (nums, aux) order.
        return (compare(nums[a], aux[a], nums[b], aux[b]) < 0 ?
                (compare(nums[b], aux[b],  nums[c], aux[c]) < 0 ? b : compare(nums[a], aux[a], nums[c], aux[c]) < 0 ? c : a) :
                (compare(nums[b], aux[b], nums[c], aux[c]) > 0 ? b : compare(nums[a], aux[a], nums[c], aux[c]) > 0 ? c : a));
    }
}
