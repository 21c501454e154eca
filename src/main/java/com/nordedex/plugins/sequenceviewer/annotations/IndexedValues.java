package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.utilities.ArrayUtilities;

import java.util.Iterator;

/**
 * Maintains a set of values indexed by a range of integers.
 * While only a single index holds a value, that value is kept outside the backing array.
 */
public class IndexedValues<T> implements Iterable<T> {
    /**
     * Allocated only when a second index gets a non-null value. Until then, the single value lives
     * in cachedIndex and cachedValue.
     */
    private Object[] values;
    private int length;
    private final boolean supportsMinusOne;
    /**
     * -1 means no cached value. Any non-negative index stored here is never also held in values.
     */
    private int cachedIndex = -1;
    private T cachedValue;
    private T minusOneValue;

    /** Creates a new IndexedValues that can be indexed with values from 0 to {@code length-1}. */
    public IndexedValues(int length) {
        this(length, false);
    }

    /**
     * Creates a new IndexedValues that can be indexed with values from 0 to {@code length-1}.
     * @param length The maximum number of values that ca be stored.
     * @param supportsMinusOne If true allows get or set to be called with index = -1.
     *                         This value can be stored and retrieved using {@code get(-1)} and {@code set(-1,...)}
     */
    public IndexedValues(int length, boolean supportsMinusOne) {
        this.length = length;
        this.supportsMinusOne = supportsMinusOne;
    }

    /** Changes the length of this {@link IndexedValues} which changes the set of available indexes. */
    public void resize(int newLength) {
        if(newLength == this.length) {
            return;
        }
        // A cached index beyond the new length is dropped together with its value.
        if(cachedIndex >= newLength) {
            cachedIndex = -1;
            cachedValue = null;
        }
        // Only growing copies the array. On a shrink the array keeps its old size, and checkIndex
        // limits access to the new length.
        if(values != null && newLength > this.length) {
            Object[] newValues = new Object[newLength];
            System.arraycopy(values, 0, newValues, 0, this.length);
            values = newValues;
        }
        this.length = newLength;
    }

    /** Checks that {@code index} is valid. */
    private void checkIndex(int index) {
        if(index >= length || index < -1) {
            throw new IndexOutOfBoundsException("Index="+index+" but length="+length);
        }
    }

    /** Returns the value associated with {@code index}. */
    public T get(int index) {
        checkIndex(index);
        if(index == -1) {
            if(supportsMinusOne) {
                return minusOneValue;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        // The cached slot is checked first, because it holds the newest value for that index even
        // when values exists.
        if(index == cachedIndex) {
            return cachedValue;
        }
        if(values != null) {
            return (T)values[index];
        }
        return null;
    }

    /** Sets the value associated with {@code index} to {@code value}. */
    public void set(int index, T value) {
        checkIndex(index);
        if(index == -1) {
            if(supportsMinusOne) {
                minusOneValue = value;
                return;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        if(index == cachedIndex) {
            cachedValue = value;
            // Setting the cached index to null empties the cache, which returns the store to
            // having no values.
            if(value == null) {
                this.cachedIndex = -1;
            }
            return;
        }
        // Null stores are skipped when there is no array, since absent already reads as null.
        if(value == null) {
            if(values != null) {
                values[index] = null;
            }
        }
        else if(values == null && cachedIndex == -1){
            // First value with no array: it is kept inline, which avoids allocating the array.
            this.cachedValue = value;
            this.cachedIndex = index;
        }
        else {
            if(values == null) {
                values = new Object[length];
            }
            // Once the array exists, the cached value is moved into it so that every value lives
            // in one place.
            if(cachedIndex >= 0) {
                values[cachedIndex] = cachedValue;
                cachedIndex = -1;
                cachedValue = null;
            }
            values[index] = value;
        }
    }

    /**
     * ordering is passed to ArrayUtilities.reorder for the array, while newIndexForIndex maps the
     * cached index separately.
     */
    public void reorder(int[] ordering, int[] newIndexForIndex) {
        ArrayUtilities.reorder(values, ordering);
        cachedIndex = mapIndex(cachedIndex, newIndexForIndex);
    }

    /** If {@code dataStore} is non-null calls its reorder method. */
    public static void reorder(IndexedValues dataStore, int[] ordering, int[] newIndexForIndex) {
        if(dataStore != null) {
            dataStore.reorder(ordering, newIndexForIndex);
        }
    }

    /** If {@code dataStore} is non-null calls its shift method. */
    public static void shift(IndexedValues dataStore, int deletedStart, int deletedEnd, int deltaLength) {
        if(dataStore != null) {
            dataStore.shift(deletedStart, deletedEnd, deltaLength);
        }
    }

    public void shift(int deletedStart, int deletedEnd, int deltaLength) {
        if(values != null) ArrayUtilities.move(values, deletedStart, deletedEnd, deltaLength);
        cachedIndex = shiftIndex(cachedIndex, deletedStart, deletedEnd, deltaLength);
    }

    /**
     * Moves an index when a block is relocated. An index inside the block [deletedStart,
     * deletedEnd] moves by deltaLength. An index in the range the block passes over moves the
     * other way by the block length. For example, with block 5..7 and delta -3, index 6 becomes 3
     * and index 3 becomes 6. Negative indexes are returned unchanged.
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

    public static int mapIndex(int i, int[] newIndexForIndex) {
         return i >= 0 ? newIndexForIndex[i] : i;
    }

    /**
     * Reuses {@code dataStore} if it is suitable, otherwise creates a new {@link IndexedValues} with length={@code newLength}.
     */
    public static <T> IndexedValues<T> reuse(IndexedValues<T> dataStore, int newLength, boolean supportsMinusOne) {
        // Same length: clears the contents in place. The existing supportsMinusOne setting is
        // kept, and the argument is ignored.
        if(dataStore != null && dataStore.length == newLength) {
            dataStore.values = null;
            dataStore.cachedValue = null;
            dataStore.cachedIndex = -1;
            dataStore.minusOneValue = null;
        }
        else {
            dataStore = new IndexedValues<T>(newLength, supportsMinusOne);
        }
        return dataStore;
    }

    /**
     * @return An iterator that iterates over each non-null value from 0 to {@code length-1} inclusive.
     * This may be less than {@code length} if fewer than {@code length} non-null have been added.
     */
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int index = -1;
            // Visits the minus-one value first, then each non-null value in index order. Iteration
            // stops at the first null that computeNext returns.
            T nextValue = computeNext();

            private T computeNext() {
                if(index == -1) {
                    index++;
                    if(minusOneValue != null) {
                        return minusOneValue;
                    }
                }
                if(values == null) {
                    // With no array, at most the cached value is returned. It is returned at step
                    // 0, whatever its index.
                    if(index == 0) {
                        index++;
                        return cachedValue;
                    }
                    return null;
                }
                while(index < length && (values[index] == null)) {
                    index++;
                }
                if(index == length) {
                    return null;
                }
                T rtn = (T)values[index];
                index++;
                return rtn;
            }

            public boolean hasNext() {
                return nextValue != null;
            }

            public T next() {
                T result = nextValue;
                nextValue = computeNext();
                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** Returns the maximum number of values that can be stored. */
    public int size() {
        return length;
    }
}
