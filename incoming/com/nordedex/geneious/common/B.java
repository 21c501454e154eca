package com.nordedex.geneious.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Obfuscated collection helpers: one-entry maps, merged maps, and a list with an element put in front.
 * See {@link Maps}.
 */
public final class B {
    private B() {
    }

    public static <K, V> Map<K, V> a(K key, V value) {
        return Maps.p(key, value);
    }

    public static <K, V> Map<K, V> a(Map<K, V>... maps) {
        return Maps.map(maps);
    }

    /**
     * @return a new list holding first and then the elements of rest
     */
    public static <T> List<T> a(T first, List<T> rest) {
        List<T> result = new ArrayList<T>(rest.size() + 1);
        result.add(first);
        result.addAll(rest);
        return result;
    }
}
