package com.nordedex.geneious.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small helpers for building maps.
 */
public class MapUtilities {

    private MapUtilities() {
    }

    /** @return an unmodifiable map holding just the one entry */
    public static <K, V> Map<K, V> singleEntryMap(K key, V value) {
        return Collections.singletonMap(key, value);
    }

    /** @return a new map holding the entries of all the maps in order; a later map's value wins for a repeated key */
    public static <K, V> Map<K, V> merge(Map<K, V>[] maps) {
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map<K, V> map : maps) {
            result.putAll(map);
        }
        return result;
    }
}
