/*
 * Times named stretches of work against one clock started at construction, and prints each
 * stretch's share of the whole. Callers call startSegment before a stretch and recordSegment with
 * its name after it. Recording the same name again adds to its stored time. printResults divides
 * each stored time by the time since construction.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.logging.Logger;
import com.nordedex.utilities.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures the time spent in named segments and prints each segment's share of the total time.
 */
class Profiler {
    private Map<String, Long> segmentTimes = new HashMap<String, Long> ();
    private long segmentStart;
    private final long totalStart;
    private final String name;


    public Profiler(String name) {
        this.name = name;
        this.totalStart = System.currentTimeMillis();
    }

    public void startSegment() {
        segmentStart = System.currentTimeMillis();
    }

    /**
     * When the name was seen before, segmentStart moves back by the stored time, so the new value
     * is the sum: a stored 30 ms plus 20 ms since startSegment gives 50 ms.
     */
    public void recordSegment(String name) {
        Long before = segmentTimes.get(name);
        if (before != null) {
            segmentStart -= before;
        } 
        segmentTimes.put(name, System.currentTimeMillis() - segmentStart);
    }

    public void printResults() {
        long total = System.currentTimeMillis() - totalStart;
        System.out.println("^-^  Profile Results: " + name + " (" + total + "ms total)\n");
        for (Map.Entry<String, Long> entry: segmentTimes.entrySet()) {
            System.out.println(entry.getKey() + ":                   " + Utils.formatDecimal(entry.getValue() * 1.0 / total * 100, 1) + "%");
        }
        Logger.info("\n'_' End\n");
    }
}
