package com.nordedex.plugins.local;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Implementation is a simple LRU cache.
 *
 */
class DocumentCache<T> {

    private final int maximumSize;
    private final LinkedHashSet<T> entries = new LinkedHashSet<T>();

    /**
     * @param maximumCacheSize The maximum number of documents to cache
     */
    public DocumentCache(int maximumCacheSize) {
        if(maximumCacheSize < 1) {
            throw new IllegalArgumentException("maximumCacheSize=" + maximumCacheSize + " but must be at least 1");
        }
        this.maximumSize = maximumCacheSize;
    }

    public synchronized void add(T t) {
        // Re-adding an existing entry leaves the size unchanged and only refreshes its position,
        // so nothing is evicted.
        if(entries.contains(t)) {
            // move new document to end of list
            entries.remove(t);
            entries.add(t);
        }else {
            // Evicts only when the set is exactly full; the constructor guarantees maximumSize is
            // at least 1, so the iterator always has an element to remove here.
            if(entries.size() == maximumSize) {
                Iterator<T> iterator = entries.iterator();
                // remove (least recently used) element that was added first
                iterator.next();
                iterator.remove();
            }

            // add the new element on the end of the list
            entries.add(t);
        }
    }

    public synchronized void remove(T document) {
        entries.remove(document);
    }
}
