/*
 * Acts like a fixed-length int array. While at most one position holds a non-default value, it
 * stores just that index and value in cachedIndex and cachedValue, with cachedIndex -1 when no
 * pair is held. The backing array is allocated when a second non-default value is set, and the
 * cached pair is moved into it. Index -1 is a separate slot, usable only when hasSpecialEntry is
 * set. reorder and shift move the array contents through helper utilities and remap the cached
 * index to match.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.IntArrayUtils;

/**
 * SparseIntList stores an array of ints of a given size, but doesn't store any actual values unless one of the items
 * is set to something other than the default value.
 * Note: if enabled, -1 has an entry associated with just it.
 */
public class SparseIntList {
    private int[] values;
    private int size;

    private final boolean hasSpecialEntry;
    private int cachedIndex = -1;
    private int cachedValue;
    private int minusOneValue;

    private int defaultValue = 0;

    /**
     * @param size the size of the list
     */
    public SparseIntList(int size) {
        this(size, false, 0);
    }

    public SparseIntList(int size, boolean hasSpecialEntry, int defaultValue) {
        this.size = size;
        this.hasSpecialEntry = hasSpecialEntry;
        this.defaultValue = defaultValue;
    }

    public void setSize(int size) {
        if (size != this.size) {
            // A cached position beyond the new size is dropped. The array is only replaced when
            // the size grows, copying the old contents, and is left as it is when the size
            // shrinks.
            if (cachedIndex >= size) {
                cachedIndex = -1;
            }
            if (values != null && size > this.size) {
                int[] old = values;
                values = new int[size];
                System.arraycopy(old, 0, values, 0, this.size);
            }
            this.size = size;
        }
    }

    private void checkIndex(int index) {
        // Valid indices run from -1 to size - 1; -1 passes this check and is then handled on its
        // own.
        if (index >= size || index < -1) {
            throw new IndexOutOfBoundsException("Index="+index + " but length=" + size);
        }
    }

    public int get(int index) {
        checkIndex(index);
        if (index == -1) {
            if(hasSpecialEntry) {
                return minusOneValue;
            }
            else {
                throw new IllegalArgumentException("Index -1 is not valid");
            }
        }
        // The cached pair takes precedence over the array. With no array, every other position
        // reads as defaultValue.
        if (index == cachedIndex) return cachedValue;
        if (values == null) return defaultValue;
        return values[index];
    }

    public void set(int index, int value) {
        checkIndex(index);
        if(index == -1) {
            if(hasSpecialEntry) {
                minusOneValue = value;
            }
            else {
                throw new IllegalArgumentException("Index -1 is not valid");
            }
            return;
        }

        // Setting the cached position to the default releases the cache, so a later non-default
        // write elsewhere can reuse it instead of allocating the array.
        if (index == cachedIndex) {
            cachedValue = value;
            if (value == defaultValue) {
                cachedIndex = -1;
            }
            return;
        }
        if (value == defaultValue) {
            if (values != null) {
                values[index] = defaultValue;
            }
            return;
        }
        // For example, set(4, 9) on a fresh list caches 4 to 9. A following set(7, 2) allocates
        // the array, copies 9 to position 4 and writes 2 at position 7.
        if (values == null && cachedIndex == -1) {
            cachedIndex = index;
            cachedValue = value;
            return;
        }
        if (values == null) {
            values = new int[size];
        }
        if (cachedIndex >= 0) {
            values[cachedIndex] = cachedValue;
            cachedIndex = -1;
            cachedValue = defaultValue;
        }
        values[index] = value;
    }

    public void reorder(int[] mapping, int[] reverseMapping) {
        //todo: make this work for the special case
        GeneralUtilities.reorder(values, mapping);
        cachedIndex = IndexMapper.mapIndex(cachedIndex, reverseMapping);
    }

    public void shift(int startIndexIncl, int endIndexIncl, int shiftAmount) {
        //todo: make this work for the special case
        IntArrayUtils.shift(values, startIndexIncl, endIndexIncl, shiftAmount);
        cachedIndex = shiftIndex(cachedIndex, startIndexIncl, endIndexIncl, shiftAmount);
    }

    /**
     * Maps an index through a move of the block startIndexIncl..endIndexIncl by shiftAmount.
     * Indices inside the block move with it, and indices the block passes over jump to its other
     * side. With block 5..7 and shift 2, index 6 becomes 8 and index 9 becomes 6; with shift -2,
     * index 4 becomes 7. Negative indices, such as an empty cache, stay as they are.
     */
    public static int shiftIndex(int index, int startIndexIncl, int endIndexIncl, int shiftAmount) {
        if (index >= 0) {
            if (startIndexIncl <= index && index <= endIndexIncl) {
                index += shiftAmount;
            } else if (shiftAmount < 0 && startIndexIncl > index && startIndexIncl + shiftAmount <= index) {
                index += endIndexIncl - startIndexIncl + 1;
            } else if (shiftAmount > 0 && endIndexIncl < index && endIndexIncl + shiftAmount >= index) {
                index -= endIndexIncl - startIndexIncl + 1;
            }
        }
        return index;
    }
}
