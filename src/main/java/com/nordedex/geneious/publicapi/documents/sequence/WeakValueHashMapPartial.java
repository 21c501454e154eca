package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A hash map (offering only get and put) whose values are weakly referenced: an entry goes away once
 * its value is no longer used elsewhere. Thread safe.
 */
class WeakValueHashMapPartial<K, V> {

    private final Map<K, ValueReference<K, V>> map = new HashMap<K, ValueReference<K, V>>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    private static final class ValueReference<K, V> extends WeakReference<V> {
        private final K key;

        ValueReference(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    /**
     * @return the value for the key, or null if there is none or it has been collected.
     */
    public synchronized V get(K key) {
        removeCollected();
        ValueReference<K, V> reference = map.get(key);
        return reference == null ? null : reference.get();
    }

    /**
     * Maps the key to the value, replacing any previous value.
     */
    public synchronized void put(K key, V value) {
        removeCollected();
        map.put(key, new ValueReference<K, V>(key, value, queue));
    }

    @SuppressWarnings("unchecked")
    private void removeCollected() {
        ValueReference<K, V> collected;
        while ((collected = (ValueReference<K, V>) queue.poll()) != null) {
            if (map.get(collected.key) == collected) {
                map.remove(collected.key);
            }
        }
    }
}
