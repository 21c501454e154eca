package com.nordedex.geneious.common.timing;

import java.util.logging.Logger;

/**
 * Times a piece of work: {@link #start()} before it, {@link #finish(long, int, String)} after it.
 */
public final class ActivityLog {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.timing");

    private ActivityLog() {
    }

    /**
     * @return the current time in milliseconds
     */
    public static long start() {
        return System.currentTimeMillis();
    }

    /**
     * Logs the time taken since start if it is at least thresholdMillis.
     *
     * @return the elapsed milliseconds
     */
    public static long finish(long start, int thresholdMillis, String description) {
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed >= thresholdMillis) {
            LOG.info(description + " took " + String.format("%,d", elapsed) + " milliseconds");
        }
        return elapsed;
    }
}
