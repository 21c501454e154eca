/*
 * Stores one int per position of a fixed-length range where most positions hold defaultValue, plus
 * an optional extra slot at index -1. The first non-default value set is held in the
 * cachedIndex/cachedValue pair. Only a non-default value at a second index allocates the full
 * values array, and the cached pair is copied into it. get checks slot -1, then the cache, then
 * the array, and otherwise returns defaultValue. setLength, reorder and applyEdit keep the array
 * and the cached index in step with position changes.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

/**
 * Array of integer values, most of which are expected to be a default value, typically 0.
 * A single non-default value is kept in a cache before the full array is allocated.
 */
public class SparseIntArray {
    private int length;
    private int[] values;
    /**
     * cachedIndex of -1 means nothing is cached; while it is non-negative, get returns cachedValue
     * for that index instead of reading values.
     */
    private int cachedIndex = -1, cachedValue;
    /**
     * When true, index -1 is a real slot kept in minusOneValue rather than in the array.
     */
    private final boolean allowMinusOne;
    private int minusOneValue;
    private int defaultValue = 0;

    public SparseIntArray(int length) {
        this(length, false, 0);
    }

    public SparseIntArray(int length, boolean allowMinusOne, int defaultValue) {
        this.length = length;
        this.allowMinusOne = allowMinusOne;
        this.defaultValue = defaultValue;
    }

    /**
     * Shrinking keeps the existing array and only narrows the range checkIndex accepts. Growing
     * copies the old entries into a larger array, whose new positions start at 0 from allocation.
     */
    public void setLength(int length) {
        if (length == this.length)
            return;
        if (cachedIndex >= length) // drop a cached index that lies beyond the new length
            cachedIndex = -1;
        if (values != null && length > this.length) {
            int[] newValues = new int[length];
            System.arraycopy(values, 0, newValues, 0, this.length);
            values = newValues;
        }
        this.length = length;
    }

    private void checkIndex(int index) {
        // Accepts -1 through length-1; -1 passes here so that get and set can decide for
        // themselves whether it is allowed.
        if (index >= length || index < -1)
            throw new IndexOutOfBoundsException("Index=" + index + " but length=" + length);
    }

    public int get(int index) {
        checkIndex(index);
        if (index == -1) {
            if (allowMinusOne)
                return minusOneValue;
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        // set creates a cached entry only while values is null, so the cache is read before the
        // array.
        if (index == cachedIndex)
            return cachedValue;
        if (values != null)
            return values[index];
        return defaultValue;
    }

    public void set(int index, int value) {
        checkIndex(index);
        if (index == -1) {
            if (allowMinusOne) {
                minusOneValue = value;
                return;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        // Overwriting the cached index keeps it cached; writing defaultValue there clears the
        // cache so the position falls back to the default.
        if (index == cachedIndex) {
            cachedValue = value;
            if (value == defaultValue)
                cachedIndex = -1;
        }
        else {
        	// A default value at an unstored position needs no storage, because without an array
        	// it already reads as defaultValue.
        	if (value == defaultValue) {
        		if (values != null)
        			values[index] = defaultValue;
        	}
        	else {
	            // Example: new SparseIntArray(1000), then set(5, 7), caches index 5 without
	            // allocating. A later set(9, 3) allocates 1000 ints, moves 7 into values[5] and
	            // stores 3 at values[9].
	            if (values == null && cachedIndex == -1) {
	                cachedValue = value;
	                cachedIndex = index;
	            }
	            else {
	                if (values == null)
	                    values = new int[length];
	                if (cachedIndex >= 0) {
	                    values[cachedIndex] = cachedValue;
	                    cachedIndex = -1;
	                    cachedValue = defaultValue;
	                }
	                values[index] = value;
	            }
        	}
        }
    }

    /**
     * Reorders the positions/values in the array.
     */
    public void reorder(int[] oldToNew, int[] newToOld) {
        GeneralUtilities.reorder(values, oldToNew);
        // The cached entry is moved by mapping its index through newToOld, while the array itself
        // is permuted with oldToNew.
        cachedIndex = IndexedValues.mapIndex(cachedIndex, newToOld);
    }

    public void applyEdit(int selectionOffset, int selectionEnd, int selectionLengthDelta) {
        com.nordedex.utilities.ArrayEditUtilities.applyEdit(values, selectionOffset, selectionEnd, selectionLengthDelta);
        cachedIndex = adjustIndex(cachedIndex, selectionOffset, selectionEnd, selectionLengthDelta);
    }

    /**
     * Indices below 0 pass through unchanged. With offset 10, end 12 and delta 2, index 11 becomes
     * 13, index 14 becomes 11, and index 5 is unchanged. With delta -2, index 8 becomes 11.
     */
    public static int adjustIndex(int index, int selectionOffset, int selectionEnd, int selectionLengthDelta) {
        if (index >= 0) {
            if (selectionOffset <= index && index <= selectionEnd)
                index += selectionLengthDelta;
            else if (selectionLengthDelta < 0 && selectionOffset > index && selectionOffset + selectionLengthDelta <= index)
                index += selectionEnd - selectionOffset + 1;
            else if (selectionLengthDelta > 0 && selectionEnd < index && selectionEnd + selectionLengthDelta >= index)
                index -= selectionEnd - selectionOffset + 1;
        }
        return index;
    }
}
