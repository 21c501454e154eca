package com.nordedex.geneious.publicapi.utilities;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Simple thread safe interning class.
 *
 */
public class Intern<T> {

    private ConcurrentMap<T, T> cache = new ConcurrentHashMap<T, T>();

    /**
     * Interns the value by replacing the given value with the value that is equivalent to it.
     * It is up to the implementer to ensure that the value is equivalent to any value that was interned prior.
     *
     * @param value The value to be interned
     * @return If the value had been interned prior to the call then that value is returned otherwise
     *         value is interned and returned
     */
    public T intern(T value) {
        // A plain get first avoids a putIfAbsent for values already interned.
        T cached = cache.get(value);
        if(cached != null) {
            return cached;
        }
        // If another thread interned an equal value first, putIfAbsent returns that instance, so
        // all callers end up sharing one object. Null values throw NullPointerException from
        // ConcurrentHashMap.
        cached = cache.putIfAbsent(value, value);
        if(cached != null) {
            return cached;
        }
        return value;
    }

    /**
     * Clears all cached values
     */
    public void clear() {
        cache.clear();
    }
}
