package com.nordedex.utilities;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * A reference to a map that, unlike the soft reference it stands in for, keeps the map from being
 * garbage collected: {@link #get()} returns it until {@link #clear()}.
 */
public class StrongMapReference<K, V> extends SoftReference<Map<K, V>> {

    private Map<K, V> map;

    public StrongMapReference(Map<K, V> map) {
        super(map);
        this.map = map;
    }

    @Override
    public Map<K, V> get() {
        return map;
    }

    @Override
    public void clear() {
        map = null;
        super.clear();
    }
}
