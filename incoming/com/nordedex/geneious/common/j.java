package com.nordedex.geneious.common;

import java.util.Map;

/**
 * Obfuscated map helpers: {@code a(key, value)} makes a one-entry map, {@code a(maps...)} merges maps.
 * See {@link Maps}.
 */
public final class j {
    private j() {
    }

    public static <K, V> Map<K, V> a(K key, V value) {
        return Maps.p(key, value);
    }

    public static <K, V> Map<K, V> a(Map<K, V>... maps) {
        return Maps.map(maps);
    }
}
