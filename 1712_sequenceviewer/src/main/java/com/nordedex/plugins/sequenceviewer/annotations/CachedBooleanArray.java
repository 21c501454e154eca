/*
 * Stores a boolean array of a given logical length while keeping a single true entry in scalar
 * fields, allocating the backing array only when a second index becomes true. Once the array
 * exists, every later true value goes into it. Index -1 lives in its own field when the
 * constructor allows it. setLength, reorder and shiftRange keep the cached index in step with
 * array edits.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.ArrayRangeUtilities;

public class CachedBooleanArray {
    /* Caches a single true index so the whole array is only allocated once a second index is set to true.
    * Index -1 is stored separately when it is allowed. */
    private boolean[] values;
    private int length;
    private final boolean minusOneAllowed;

    private int cachedIndex=-1;
    private boolean cachedValue;
    private boolean minusOneValue;

    public CachedBooleanArray(int length, boolean minusOneAllowed) {
        this.length = length;
        this.minusOneAllowed = minusOneAllowed;
    }

    public void setLength(int length) {
        if(length == this.length) {
            return;
        }
        // A cached true entry past the new end is discarded, so it reads false if the length later
        // grows back.
        if(cachedIndex >= length) {
            cachedIndex = -1;
        }

        // Shrinking keeps the larger array. Only growth reallocates, copying the old length's
        // entries.
        if(values != null && length > this.length) {
            boolean[] newValues = new boolean[length];
            System.arraycopy(values, 0, newValues, 0, this.length);
            values = newValues;
        }
        this.length = length;
    }

    private void checkIndex(int index) {
        // -1 passes this check so the callers can reject it themselves unless it is allowed.
        if(index >= length || index < -1) {
            throw new IndexOutOfBoundsException("Index=" + index + " but length=" + length);
        }
    }

    public boolean getValue(int index) {
        checkIndex(index);

        if(index == -1) {
            if(minusOneAllowed) {
                return minusOneValue;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }

        if(index == cachedIndex) {
            return cachedValue;
        }
        if(values != null) {
            return values[index];
        }
        // With no array and no matching cached index, the index was never set true.
        return false;
    }

    public void setValue(int index, boolean value) {
        checkIndex(index);
        if(index == -1) {
            if(minusOneAllowed) {
                minusOneValue = value;
                return;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }

        if(index == cachedIndex) {
            cachedValue = value;
            // Clearing the cached entry frees the cache, so the next true index can use it instead
            // of allocating the array.
            if(!value) {
                cachedIndex = -1;
            }
        }
        else if(!value) {
            if(values != null) {
                values[index] = false;
            }
        }
        else if(values == null && cachedIndex == -1) {
            cachedValue = value;
            cachedIndex = index;
        }
        else {
            if(values == null) {
                values = new boolean[length];
            }

            if(cachedIndex >= 0) {     // cachedIndex will be -1 if it was set to 'false'
                values[cachedIndex] = cachedValue;
                cachedIndex = -1;
                cachedValue = false;
            }
            values[index] = value;
        }
    }

    public void reorder(int[] oldIndices, int[] newIndices) {
        GeneralUtilities.reorder(values,oldIndices);
        cachedIndex = IndexRemapper.remap(cachedIndex, newIndices);
    }

    public void shiftRange(int start, int end, int shift) {
        ArrayRangeUtilities.shift(values,start,end,shift);
        cachedIndex = adjustIndex(cachedIndex,start,end,shift);
    }

    /**
     * Moves indices inside start..end by shift, and the ones displaced by the block the opposite
     * way. With start=5, end=7, shift=-2, index 6 becomes 4 and index 3 becomes 6. With shift=+2,
     * index 9 becomes 6.
     */
    public static int adjustIndex(int oldIndex, int start, int end, int shift) {
        if(oldIndex < 0) {
            return oldIndex;
        }
        if(start <= oldIndex && oldIndex <= end) {
            return oldIndex + shift;
        }
        if(shift < 0 && start > oldIndex && start + shift <= oldIndex) {
            return oldIndex + end - start + 1;
        }
        if(shift > 0 && end < oldIndex && end + shift >= oldIndex) {
            return oldIndex - (end - start) - 1;
        }
        return oldIndex;
    }
}
