package com.nordedex.geneious.common.logging;

import com.nordedex.geneious.common.logs.Logs;

/**
 * Debug messages and timing of slow steps, written to the shared log. Times are in milliseconds.
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String message) {
        Logs.info(message);
    }

    public static void logMessage(String message) {
        Logs.info(message);
    }

    public static void info(String message) {
        Logs.info(message);
    }

    public static void debug(String message) {
        Logs.fine(message);
    }

    public static void warn(String message) {
        Logs.warning(message);
    }

    public static void warning(String message) {
        Logs.warning(message);
    }

    public static void error(String message) {
        Logs.severe(message);
    }

    public static void e(String message) {
        Logs.severe(message);
    }

    public static void logError(String message) {
        Logs.severe(message);
    }

    /**
     * @return the current time in milliseconds, to pass to {@link #logIfSlow(long, long, String)}
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long startTimer() {
        return now();
    }

    /**
     * Logs how long the step took if it took at least thresholdMillis.
     *
     * @param startMillis the time the step started, from {@link #now()}
     * @return the milliseconds taken
     */
    public static long logIfSlow(long startMillis, long thresholdMillis, String description) {
        long elapsed = now() - startMillis;
        if (elapsed >= thresholdMillis) {
            Logs.info("Took " + elapsed + " milliseconds " + description);
        }
        return elapsed;
    }
}
