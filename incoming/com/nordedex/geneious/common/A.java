package com.nordedex.geneious.common;

import java.util.Map;

/**
 * Obfuscated map helpers: {@link #a} makes a one-entry map, {@link #b} merges maps. See {@link Maps}.
 */
public final class A {
    private A() {
    }

    public static <K, V> Map<K, V> a(K key, V value) {
        return Maps.p(key, value);
    }

    public static <K, V> Map<K, V> b(Map<K, V>... maps) {
        return Maps.map(maps);
    }
}
