package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.util.BitSet;

/**
 * Maintains a set of boolean flags indexed by a range of integers.
 * While only a single index holds a non-default value, that value is kept outside the bit set.
 */
public class IndexedFlags {
    /**
     * Allocated only when a second index gets a non-default value.
     */
    private BitSet bitSet;
    private int length;
    private final boolean supportsMinusOne;
    private int cachedIndex = -1;
    private boolean cachedValue;
    private boolean minusOneValue;
    /**
     * The value returned for every index that has not been set. reset changes it and clears
     * everything.
     */
    private boolean defaultValue = false;

    /** Creates a new IndexedFlags that can be indexed with values from 0 to {@code length-1}. */
    public IndexedFlags(int length) {
        this(length, false);
    }

    /**
     * Creates a new IndexedFlags that can be indexed with values from 0 to {@code length-1}.
     * @param length The maximum number of values that ca be stored.
     * @param supportsMinusOne If true allows get or set to be called with index = -1.
     *                         This value can be stored and retrieved using {@code get(-1)} and {@code set(-1,...)}
     */
    public IndexedFlags(int length, boolean supportsMinusOne) {
        this.length = length;
        this.supportsMinusOne = supportsMinusOne;
    }

    /** Changes the length of this {@link IndexedFlags} which changes the set of available indexes. */
    public void resize(int newLength) {
        if(newLength == this.length) {
            return;
        }
        if(cachedIndex >= newLength) {
            cachedIndex = -1;
        }
        // Only growing copies the bits. On a shrink the bit set keeps its old size, and checkIndex
        // limits access to the new length.
        if(bitSet != null && newLength > this.length) {
            BitSet newSet = new BitSet(newLength);
            newSet.or(bitSet);
            bitSet = newSet;
        }
        this.length = newLength;
    }

    /**
     * Makes every index, including -1, read as value, and discards all stored bits and the cached
     * flag.
     */
    public void reset(boolean value) {
        this.defaultValue = value;
        bitSet = null;
        minusOneValue = value;
        cachedIndex = -1;
    }

    /** Checks that {@code index} is valid. */
    private void checkIndex(int index) {
        if(index >= length || index < -1) {
            throw new IndexOutOfBoundsException("Index="+index+" but length="+length);
        }
    }

    /** Returns the value associated with {@code index}. */
    public boolean get(int index) {
        checkIndex(index);
        if(index == -1) {
            if(supportsMinusOne) {
                return minusOneValue;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        if(index == cachedIndex) {
            return cachedValue;
        }
        if(bitSet != null) {
            return bitSet.get(index);
        }
        return defaultValue;
    }

    /** Sets the value associated with {@code index} to {@code value}. */
    public void set(int index, boolean value) {
        checkIndex(index);
        if(index == -1) {
            if(supportsMinusOne) {
                this.minusOneValue = value;
                return;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        if(index == cachedIndex) {
            cachedValue = value;
            // Writing the default back to the cached index empties the cache.
            if(value == defaultValue) {
                this.cachedIndex = -1;
            }
        }
        else if(value == defaultValue) {
            // Default values need no storage when there is no bit set.
            if(bitSet != null) {
                bitSet.set(index, value);
            }
        }
        else if(bitSet == null && cachedIndex == -1){
            this.cachedValue = value;
            this.cachedIndex = index;
        }
        else {
            // A second non-default index allocates the bit set and moves the cached flag into it.
            if(bitSet == null) {
                bitSet = new BitSet(length);
            }
            if(cachedIndex >= 0) {
                bitSet.set(cachedIndex, cachedValue);
                cachedIndex = -1;
                cachedValue = false;
            }
            bitSet.set(index, value);
        }
    }

    public void reorder(int[] ordering, int[] newIndexForIndex) {
        GeneralUtilities.reorder(bitSet, ordering);
        cachedIndex = IndexedValues.mapIndex(cachedIndex, newIndexForIndex);
    }


    public void shift(int deletedStart, int deletedEnd, int deltaLength) {
        ArrayUtilities.shift(bitSet, deletedStart, deletedEnd, deltaLength);
        cachedIndex = shiftIndex(cachedIndex, deletedStart, deletedEnd, deltaLength);
    }


    /**
     * Same relocation rule as IndexedValues.shiftIndex. For example, with block 5..7 and delta -3,
     * index 6 becomes 3 and index 3 becomes 6.
     */
    public static int shiftIndex(int index, int deletedStart, int deletedEnd, int deltaLength) {
        if(index >= 0) {
            if(deletedStart <= index && index <= deletedEnd) {
                index += deltaLength;
            }
            else if(deltaLength < 0 && deletedStart > index && deletedStart + deltaLength <= index) {
                index += deletedEnd - deletedStart + 1;
            }
            else if(deltaLength > 0 && deletedEnd < index && deletedEnd + deltaLength >= index) {
                index -= deletedEnd - deletedStart + 1;
            }
        }
        return index;
    }

    /** Returns the maximum number of values that can be stored. */
    public int size() {
        return length;
    }
}
