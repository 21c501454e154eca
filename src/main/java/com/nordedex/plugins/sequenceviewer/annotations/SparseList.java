/*
 * Sparse list of fixed length, indexed from 0 to length - 1, with an extra slot at -1 when
 * allowNullIndex is set. The first non-null value is held in cachedIndex and cachedValue. The
 * backing array is allocated only when a value goes to a second index, and the cached entry is
 * then moved into it. reorder and move rearrange the array through ArrayUtilities and remap the
 * cached index. Iteration yields the non-null values, with the -1 slot first.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.utilities.ArrayUtilities;

import java.util.Iterator;

/**
 * Holds a single value without allocating an array until a second index is set.
 */
public class SparseList<T> implements Iterable<T> {

    private Object[] items;
    private int length;
    private final boolean allowNullIndex;
    /**
     * A value of -1 means there is no cached entry.
     */
    private int cachedIndex = -1;
    private T cachedValue;
    
    private T nullIndexValue;


    public SparseList(int length) {
        this(length, false);
    }

    public SparseList(int length, boolean allowNullIndex) {
        this.length = length;
        this.allowNullIndex = allowNullIndex;
    }

    public void setLength(int length) {
        if(length == this.length) {
            return;
        }
        // Shrinking drops a cached entry that lies beyond the new end. The array is grown but
        // never shrunk, and checkIndex limits access to the new length.
        if(cachedIndex >= length) {
            cachedIndex = -1;
        }
        if(items != null) {
            if (length > this.length) {
                //increase
                Object[] i = new Object[length];
                System.arraycopy(items, 0, i, 0, this.length);
                items = i;
            }
        }
        this.length = length;

    }

    private void checkIndex(int i) {
        // Valid indices run from -1 to length - 1, and -1 also needs allowNullIndex.
        if(i >= length || i < -1) {
            throw new IndexOutOfBoundsException("Index=" + i + " but length=" + length);
        }
    }


    @SuppressWarnings({"unchecked"})
    public T get(int i) {
        checkIndex(i);
        if(i == -1) {
            if(allowNullIndex) {
                return nullIndexValue;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        if(i == cachedIndex) {
            return cachedValue;
        }
        if(items != null) {
            return (T)items[i];
        }
        return null;
    }

    @SuppressWarnings({"unchecked"})
    public void set(int i, T value) {
        checkIndex(i);
        if(i == -1) {
            if(allowNullIndex) {
                nullIndexValue = value;
                return;
            }
            throw new IllegalArgumentException("Index -1 is not valid");
        }
        
        // Setting null at the cached index clears the cache.
        if(i == cachedIndex) {
            cachedValue = value;
            if(value == null) {
                cachedIndex = -1;
            }
            return;
        }


        // Setting null anywhere else never allocates an array.
        if(value == null) {
            if(items != null) {
                items[i] = null;
            }
            return;
        }

        // Example: set(3, a) only caches the value. set(7, b) then allocates the array, writes a
        // at 3 and b at 7, and clears the cache. From then on, values go straight to the array.
        if(items == null && cachedIndex == -1) {
            cachedValue = value;
            cachedIndex = i;
        }
        else {
            if(items == null) {
                items = new Object[length];
            }
            if(cachedIndex >= 0) {
                items[cachedIndex] =  cachedValue;
                cachedIndex = -1;
                cachedValue = null;
            }
            items[i] = value;
        }

    }

    public void  reorder(int[] neworder, int[] map) {
        ArrayUtilities.reorder(items, neworder);
        // map gives the new index for each old one; a negative index is returned unchanged.
        cachedIndex = mapIndex(cachedIndex, map);
    }

    public void move(int from, int to, int diff) {
        ArrayUtilities.move(items, from, to, diff);
        cachedIndex = adjustIndexForMove(cachedIndex, from, to, diff);
    }

    /**
     * The block from..to moves by diff, and the entries it passes over shift the opposite way by
     * the block's size. Example: with from 2, to 4 and diff 3, index 3 becomes 6 and index 6
     * becomes 3. With from 5, to 6 and diff -2, index 4 becomes 6.
     */
    public static int adjustIndexForMove(int cachedIndex, int from, int to, int diff) {
        if(cachedIndex >= 0) {
            if(from <= cachedIndex && cachedIndex <= to) {
                cachedIndex = cachedIndex + diff;
            }
            else if(diff < 0 && from > cachedIndex && from + diff <= cachedIndex) {
                cachedIndex = cachedIndex + to - from + 1;
            }
            else if(diff > 0 && to < cachedIndex && to + diff >= cachedIndex) {
                cachedIndex = cachedIndex - (to - from + 1);
            }
        }
        return cachedIndex;
    }

    public static int mapIndex(int i, int[] map) {
        return (i >= 0) ? map[i] : i;
    }

    /**
     * A list of matching length is cleared and reused, keeping its own allowNullIndex. Otherwise a
     * new list is built with the given flag.
     */
    public static <T> SparseList<T>  recycle(SparseList<T> stuff, int length, boolean allowNullIndex) {
        if(stuff == null || stuff.length != length) {
            return new SparseList<T>(length, allowNullIndex);
        }

        stuff.items = null;
        stuff.cachedValue = null;
        stuff.cachedIndex = -1;
        stuff.nullIndexValue = null;
        return stuff;
    }

    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int i = -1;
            // The first value is fetched when the iterator is built, and hasNext only checks it,
            // so iteration stops at the first null that advance returns.
            T next = advance();


            public boolean hasNext() {
                return next != null;
            }

            @SuppressWarnings({"unchecked"})
            private T advance() {
                if(i == -1) {
                    i++;
                    if(nullIndexValue != null) {
                        return nullIndexValue;
                    }
                }

                // Without an array, the cached value is the only value, and it is returned once at
                // step 0.
                if(items == null) {
                    if(i  == 0) {
                        i++;
                        return cachedValue;
                    }
                    return null;
                }
                while(i < length && items[i] == null) {
                    i++;
                }
                return i == length ? null : (T)items[i++];
            }

            public T next() {
                T t = next;
                next = advance();
                return t;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public int size() {
        return length;
    }
}
