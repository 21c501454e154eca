package com.nordedex.geneious.common.logging;

import com.nordedex.geneious.common.logs.Logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static log of what the application is doing, plus simple wall-clock timing helpers.
 * Times are milliseconds from {@link #now()}; the timing methods log only when a threshold is reached.
 */
public final class ActivityLog {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.activity");

    private ActivityLog() {
    }

    public static void log(String message) {
        LOG.info(message);
    }

    /**
     * Logs the message together with where it was called from.
     *
     * @param stackTraceDepth 0 for the direct caller, 1 for its caller, and so on
     */
    public static void log(int stackTraceDepth, String message) {
        Logs.temp(stackTraceDepth + 1, message);
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void fine(String message) {
        LOG.fine(message);
    }

    public static void debug(String message) {
        LOG.fine(message);
    }

    public static void logDetail(String message) {
        LOG.finer(message);
    }

    public static void trace(String message) {
        LOG.finest(message);
    }

    public static void warn(String message) {
        LOG.warning(message);
    }

    /**
     * Logs a warning made with {@link String#format(String, Object...)}.
     */
    public static void warn(String format, Object... args) {
        LOG.warning(String.format(format, args));
    }

    public static void warning(String message) {
        LOG.warning(message);
    }

    public static void logWarning(String message) {
        LOG.warning(message);
    }

    public static void error(String message) {
        LOG.severe(message);
    }

    public static void logError(String message) {
        LOG.severe(message);
    }

    /**
     * @return the current time in milliseconds, to pass to one of the timing methods below
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long time() {
        return now();
    }

    public static long currentTime() {
        return now();
    }

    public static long start() {
        return now();
    }

    public static long startTimer() {
        return now();
    }

    public static long startTiming() {
        return now();
    }

    /**
     * Logs how long has passed since startMillis if it is at least thresholdMillis.
     *
     * @return the elapsed milliseconds
     */
    public static long logElapsed(long startMillis, long thresholdMillis, String description) {
        long elapsed = now() - startMillis;
        if (elapsed >= thresholdMillis) {
            LOG.log(Level.INFO, "Took " + String.format("%,d", elapsed) + " milliseconds " + description);
        }
        return elapsed;
    }

    public static long logIfSlow(long startMillis, int thresholdMillis, String description) {
        return logElapsed(startMillis, thresholdMillis, description);
    }

    public static long logTime(long startMillis, int thresholdMillis, String description) {
        return logElapsed(startMillis, thresholdMillis, description);
    }

    public static long logDuration(long startMillis, int thresholdMillis, String description) {
        return logElapsed(startMillis, thresholdMillis, description);
    }

    public static long logTiming(long startMillis, int thresholdMillis, String description) {
        return logElapsed(startMillis, thresholdMillis, description);
    }

    /**
     * Formats a duration given in microseconds, e.g. 2500000 gives "2.5 seconds" and 1500 gives "1.5 milliseconds".
     */
    public static String formatDuration(long microseconds) {
        if (microseconds >= 1000000) {
            return String.format("%,.1f seconds", microseconds / 1000000.0);
        }
        return String.format("%,.1f milliseconds", microseconds / 1000.0);
    }
}
