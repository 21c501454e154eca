package com.nordedex.plugins.local;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set which has a maximum maximumSize and discards the least recently used item when full.
 *
 */
class LruSet<T> {
    private final int maximumSize;

    private final LinkedHashSet<T> entries = new LinkedHashSet<T>();

    public LruSet(int maximumSize) {
        if(maximumSize < 1) throw new IllegalArgumentException("maximumCacheSize=" + maximumSize + " but must be at least 1");
        this.maximumSize = maximumSize;
    }

    public synchronized void add(T item) {
        // Re-inserting moves the item to the most recently used end of the insertion order.
        if(entries.contains(item)) {
            // move the item to the end of the iteration order
            entries.remove(item);
            entries.add(item);
        }
        else {
            // The iterator's first element is the least recently used, so it is evicted to keep
            // the size at maximumSize.
            if(entries.size() == maximumSize) {
                Iterator<T> iter = entries.iterator();
                iter.next();
                iter.remove();
            }
            entries.add(item);
        }
    }
    public synchronized void remove(T item) {
        entries.remove(item);
    }
    /**
     * Not synchronized, and does not count as a use, so it leaves the order unchanged.
     */
    public boolean contains(T item) {
        return entries.contains(item);
    }
}
