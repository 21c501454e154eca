package com.nordedex.geneious.common.privateapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named counters for diagnosing how often things happen. The same name always gives the same
 * counter.
 */
public class DebugCounters {
    private static final Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();

    public static AtomicInteger getCounter(String name) {
        return counters.computeIfAbsent(name, n -> new AtomicInteger(0));
    }

    /**
     * Same as {@link #getCounter(String)}.
     */
    public static AtomicInteger counter(String name) {
        return getCounter(name);
    }
}
