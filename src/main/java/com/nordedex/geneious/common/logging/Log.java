package com.nordedex.geneious.common.logging;

import java.util.logging.Logger;

/**
 * Static log used by the local database code.
 */
public final class Log {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.log");

    private Log() {
    }

    public static void fine(String message) {
        LOG.fine(message);
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void warning(String message) {
        LOG.warning(message);
    }

    /**
     * @return the current time in milliseconds, to pass to {@link #logTimeTaken(long, int, String)}
     */
    public static long startTimer() {
        return System.currentTimeMillis();
    }

    /**
     * Logs the time since startMillis if it is at least thresholdMillis.
     *
     * @return the elapsed milliseconds
     */
    public static long logTimeTaken(long startMillis, int thresholdMillis, String description) {
        long elapsed = System.currentTimeMillis() - startMillis;
        if (elapsed >= thresholdMillis) {
            LOG.info("Took " + String.format("%,d", elapsed) + " milliseconds " + description);
        }
        return elapsed;
    }
}
