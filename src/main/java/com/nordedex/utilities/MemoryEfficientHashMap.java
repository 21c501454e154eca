package com.nordedex.utilities;

import java.util.HashMap;

/**
 * A hash map for the many small maps the program keeps: it starts with the smallest table and only
 * grows when full.
 */
public class MemoryEfficientHashMap<K, V> extends HashMap<K, V> {

    public MemoryEfficientHashMap() {
        super(1, 1.0f);
    }
}
