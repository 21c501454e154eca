/*
 * Pairs a timestamp with a map in final fields. getMap returns the same map instance given to the
 * constructor, so later changes to that map show through here.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Encapsulates a java Map and an associated timestamp
 *
 */

public class TimestampedMap<K,V> {

        private final Timestamp timestamp;
        private final Map<K,V> map;

        public TimestampedMap(Timestamp timestamp, Map<K, V> map) {
                this.timestamp = timestamp;
                this.map = map;
        }

        public Timestamp getTimestamp() {
                return timestamp;
        }

        public Map<K, V> getMap() {
                return map;
        }
}
