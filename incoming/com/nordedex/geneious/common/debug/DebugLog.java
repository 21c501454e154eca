package com.nordedex.geneious.common.debug;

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

    public static void info(String message) {
        Logs.info(message);
    }

    public static void fine(String message) {
        Logs.fine(message);
    }

    public static void warning(String message) {
        Logs.warning(message);
    }

    /**
     * @return the current time in milliseconds, to pass to one of the timing methods
     */
    public static long start() {
        return System.currentTimeMillis();
    }

    public static long startTimer() {
        return start();
    }

    public static long startTiming() {
        return start();
    }

    /**
     * Logs how long the step took if it took at least thresholdMillis.
     *
     * @param startMillis the time the step started, from {@link #start()}
     * @return the milliseconds taken
     */
    public static long logIfSlow(long startMillis, int thresholdMillis, String description) {
        long elapsed = System.currentTimeMillis() - startMillis;
        if (elapsed >= thresholdMillis) {
            Logs.info("Took " + elapsed + " milliseconds " + description);
        }
        return elapsed;
    }

    public static long logTime(long startMillis, int thresholdMillis, String description) {
        return logIfSlow(startMillis, thresholdMillis, description);
    }

    public static long logTiming(long startMillis, int thresholdMillis, String description) {
        return logIfSlow(startMillis, thresholdMillis, description);
    }

    /**
     * Like {@link #logIfSlow(long, int, String)}, but logs a warning.
     */
    public static long warnIfSlow(long startMillis, int thresholdMillis, String description) {
        long elapsed = System.currentTimeMillis() - startMillis;
        if (elapsed >= thresholdMillis) {
            Logs.warning("Took " + elapsed + " milliseconds: " + description);
        }
        return elapsed;
    }
}
