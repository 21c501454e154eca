package com.nordedex.geneious.common;

import java.util.Map;

/**
 * Builds maps from one-entry maps. See {@link Maps}.
 */
public final class MapUtilities {
    private MapUtilities() {
    }

    public static <K, V> Map<K, V> singletonMap(K key, V value) {
        return Maps.p(key, value);
    }

    /**
     * @return a new map holding the entries of all the maps; a later map's entry replaces an earlier one's
     */
    public static <K, V> Map<K, V> merge(Map<K, V>... maps) {
        return Maps.map(maps);
    }

    public static <K, V> Map<K, V> mergeMaps(Map<K, V>... maps) {
        return Maps.map(maps);
    }
}
