package com.nordedex.geneious.common.logging;

import java.util.logging.Logger;

/**
 * Static application log. The methods taking arguments format the message with {@link String#format}.
 */
public final class ApplicationLog {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.application");

    private ApplicationLog() {
    }

    public static void log(String message) {
        LOG.info(message);
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void info(String format, Object... args) {
        LOG.info(String.format(format, args));
    }

    public static void debug(String message) {
        LOG.fine(message);
    }

    public static void trace(String message) {
        LOG.finest(message);
    }

    public static void warn(String message) {
        LOG.warning(message);
    }

    public static void warning(String message) {
        LOG.warning(message);
    }

    public static void warning(String format, Object... args) {
        LOG.warning(String.format(format, args));
    }

    public static void error(String message) {
        LOG.severe(message);
    }

    /**
     * @return the current time in milliseconds, to pass to {@link #logIfSlow(long, int, String)}
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long getStartTime() {
        return now();
    }

    /**
     * Logs the time since startMillis if it is at least thresholdMillis.
     *
     * @return the elapsed milliseconds
     */
    public static long logIfSlow(long startMillis, int thresholdMillis, String description) {
        long elapsed = now() - startMillis;
        if (elapsed >= thresholdMillis) {
            LOG.info("Took " + String.format("%,d", elapsed) + " milliseconds " + description);
        }
        return elapsed;
    }
}
