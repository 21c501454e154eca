/*
 * Adds up elapsed wall-clock time over separate start/stop intervals, so pauses between them are
 * left out; its methods are synchronized so one thread can time while another reads.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

/**
 * Measures the time spent between the calls to startMeasuring() and stopMeasuring() methods.
 * <p/>
 */
public class TimeMeasurer {

    /**
     * Null when stopped; otherwise when the current interval began.
     */
    private Long startTime = null;

    private long accumulated = 0;

    public synchronized void startMeasuring() {
        if(startTime != null) {
            throw new IllegalStateException("Already measuring");
        }
        startTime = System.currentTimeMillis();
    }

    public synchronized boolean isMeasuring() {
        return startTime != null;
    }

    public synchronized void stopMeasuring() {
        if(startTime == null) {
            throw new IllegalStateException("Not measuring");
        }
        // Adds the closed interval's length to the running total.
        accumulated += (System.currentTimeMillis() - startTime);
        startTime = null;
    }

    public synchronized void reset() {
        startTime = null;
        accumulated = 0;
    }

    public synchronized long getDuration() {
        // Includes the open interval, e.g. 3000 ms accumulated plus one started 500 ms ago gives
        // 3500.
        return startTime == null ? accumulated : accumulated + System.currentTimeMillis() - startTime;
    }
}
