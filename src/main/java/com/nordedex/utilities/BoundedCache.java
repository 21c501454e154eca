package com.nordedex.utilities;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Keeps strong references to the most recently added objects, up to a fixed number; adding beyond
 * that drops the least recently added one.
 *
 * @param <T> the type of cached object
 */
public class BoundedCache<T> {

    private final int maximumSize;
    private final LinkedHashSet<T> entries = new LinkedHashSet<T>();

    public BoundedCache(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    /**
     * Adds the object, or marks it as the most recently used when it is already cached.
     */
    public synchronized void add(T object) {
        entries.remove(object);
        entries.add(object);
        if (entries.size() > maximumSize) {
            Iterator<T> oldest = entries.iterator();
            oldest.next();
            oldest.remove();
        }
    }

    public synchronized void remove(T object) {
        entries.remove(object);
    }
}
