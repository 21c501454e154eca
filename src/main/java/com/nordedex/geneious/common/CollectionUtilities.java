package com.nordedex.geneious.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small helpers for building maps and lists.
 */
public final class CollectionUtilities {
    private CollectionUtilities() {
    }

    /**
     * @return an unmodifiable map holding the single entry key to value
     */
    public static <K, V> Map<K, V> mapOf(K key, V value) {
        return Collections.singletonMap(key, value);
    }

    /**
     * @return an unmodifiable map with the entries of all maps, in order; a later map's value wins for a repeated key
     */
    @SafeVarargs
    public static <K, V> Map<K, V> mergeMaps(Map<? extends K, ? extends V>... maps) {
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map<? extends K, ? extends V> map : maps) {
            result.putAll(map);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * @return a new list holding the elements of all collections, in order
     */
    @SafeVarargs
    public static <T> List<T> concatenate(Collection<? extends T>... collections) {
        List<T> result = new ArrayList<T>();
        for (Collection<? extends T> collection : collections) {
            result.addAll(collection);
        }
        return result;
    }
}
