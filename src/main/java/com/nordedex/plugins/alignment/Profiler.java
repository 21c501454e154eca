/*
 * Measures elapsed wall-clock time for each named step, adding up repeated steps, and prints each
 * step's share of the time since construction.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the milliseconds between an execution of startTiming and the first subsequent execution of
 * stopTiming.
 *
 */
class Profiler {
    private Map<String, Long> times = new HashMap<String, Long>();
    private long start;
    private final long constructed;
    private final String name;

    public Profiler(String name) {
        this.name = name;
        constructed = System.currentTimeMillis();
    }

    public void startTiming() {
        start = System.currentTimeMillis();
    }

    public void stopTiming(String name) {
        Long existingTime = times.get(name);
        if(existingTime != null) {
            // Pulling start back by the stored total makes the new value equal the old total plus
            // this interval. For example, with 30ms stored, a start at 1000 and a stop at 1050
            // store 80.
            start -= existingTime;
        }

        times.put(name, System.currentTimeMillis() - start);
    }

    public void logTimes() {
        long totalTime = System.currentTimeMillis() - constructed;
        System.out.println("^-^  Profile Results: " + name + " (" + totalTime + "ms total)\n");
        for(Map.Entry<String, Long> entry : times.entrySet()) {
            // Each share is the step time divided by the total time, times 100, so 80ms out of
            // 400ms gives 20 before rounding.
            System.out.println(entry.getKey() + ":                   " + Utils.roundDouble(entry.getValue()*1.0/totalTime*100, 1) + "%");
        }
        Logs.temp("\n'_' End\n");
    }

}
