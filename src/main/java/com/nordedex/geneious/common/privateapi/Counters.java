package com.nordedex.geneious.common.privateapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named event counters, for seeing how often something happens.
 */
public final class Counters {
    private static final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

    private Counters() {
    }

    /**
     * @return the counter with this name, created at 0 the first time
     */
    public static AtomicInteger create(String name) {
        return counters.computeIfAbsent(name, n -> new AtomicInteger());
    }
}
