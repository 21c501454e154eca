/*
 * Pairs a timestamp with a map of entries; the map is stored as passed, not copied, so later
 * changes by its owner show through getEntries.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.Timestamp;
import java.util.Map;

public class TimestampedEntries<K, V> {
    
    private final Timestamp timestamp;
    private final Map<K, V> entries;

    public TimestampedEntries(Timestamp timestamp, Map<K, V> entries) {
        this.timestamp = timestamp;
        this.entries = entries;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Map<K, V> getEntries() {
        return entries;
    }
}
