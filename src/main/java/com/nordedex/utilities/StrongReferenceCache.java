package com.nordedex.utilities;

import java.util.LinkedHashMap;

/**
 * Keeps strong references to the most recently added objects (at most the given number), so that
 * they are not garbage collected while they are likely to be used again. Objects are compared by
 * identity.
 */
public class StrongReferenceCache<T> {
    private final int maximumSize;
    private final LinkedHashMap<IdentityKey, T> entries = new LinkedHashMap<IdentityKey, T>(16, 0.75f, true);

    public StrongReferenceCache(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    /**
     * Adds the object (or marks it most recently used), dropping the least recently used object
     * when the cache is full.
     */
    public synchronized void add(T object) {
        entries.put(new IdentityKey(object), object);
        if (entries.size() > maximumSize) {
            IdentityKey eldest = entries.keySet().iterator().next();
            entries.remove(eldest);
        }
    }

    public synchronized void remove(T object) {
        entries.remove(new IdentityKey(object));
    }

    private static final class IdentityKey {
        private final Object object;

        IdentityKey(Object object) {
            this.object = object;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IdentityKey && ((IdentityKey) o).object == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(object);
        }
    }
}
