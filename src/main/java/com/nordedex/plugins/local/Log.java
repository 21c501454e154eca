package com.nordedex.plugins.local;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging for the local database, through the "com.nordedex.plugins.local" java.util.logging
 * logger. The level names follow the callers: trace and d(ebug) are FINEST/FINER, debug and fine
 * are FINE, info is INFO, warning and warn are WARNING, error is SEVERE.
 */
public final class Log {
    private static final Logger logger = Logger.getLogger("com.nordedex.plugins.local");

    private Log() {
    }

    public static void trace(String message) {
        logger.finest(message);
    }

    public static void d(String message) {
        logger.finer(message);
    }

    public static void debug(String message) {
        logger.fine(message);
    }

    /**
     * Logs at debug level a message built with {@link String#format}; the formatting is skipped if
     * debug messages are not logged.
     */
    public static void debug(String format, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(format, args));
        }
    }

    public static void fine(String message) {
        logger.fine(message);
    }

    public static void info(String message) {
        logger.info(message);
    }

    /**
     * Logs at info level a message built with {@link String#format}.
     */
    public static void infoFormat(String format, Object... args) {
        if (logger.isLoggable(Level.INFO)) {
            logger.info(String.format(format, args));
        }
    }

    /**
     * Logs at info level a message built with {@link String#format}.
     */
    public static void info(String format, Object... args) {
        infoFormat(format, args);
    }

    /**
     * Logs at fine level a message built with {@link String#format}.
     */
    public static void fine(String format, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(format, args));
        }
    }

    public static void warning(String message) {
        logger.warning(message);
    }

    public static void warn(String message) {
        logger.warning(message);
    }

    public static void error(String message) {
        logger.severe(message);
    }

    /**
     * @return a start time for {@link #logTimeTaken}
     */
    public static long startTimer() {
        return System.currentTimeMillis();
    }

    /**
     * Logs how long something took, at info level, if it took at least the threshold.
     *
     * @param startTime        a value from {@link #startTimer()}
     * @param thresholdMillis  the shortest time worth logging
     * @param description      what was timed
     */
    public static void logTimeTaken(long startTime, long thresholdMillis, String description) {
        long taken = System.currentTimeMillis() - startTime;
        if (taken >= thresholdMillis) {
            logger.info(description + " took " + taken + " ms");
        }
    }

    public static void notice(String message) {
        logger.info(message);
    }

    public static void severe(String message) {
        logger.severe(message);
    }

    public static void verbose(String message) {
        logger.finer(message);
    }

    /**
     * Logs at a numbered level: 0 or less is info, 1 is fine (debug), 2 or more is finer (verbose).
     */
    public static void log(int level, String message) {
        logger.log(level <= 0 ? Level.INFO : level == 1 ? Level.FINE : Level.FINER, message);
    }

    /**
     * Same as {@link #startTimer()}.
     */
    public static long startTiming() {
        return startTimer();
    }

    /**
     * Same as {@link #logTimeTaken}: logs the time taken since startTime when it reached the threshold.
     */
    public static void logIfSlow(long startTime, long thresholdMillis, String description) {
        logTimeTaken(startTime, thresholdMillis, description);
    }

    public static void logElapsedIfSlow(long startTime, long thresholdMillis, String description) {
        logTimeTaken(startTime, thresholdMillis, description);
    }

    /**
     * @return the place in the code, e.g. "Class.method(File.java:12)"
     */
    public static String describe(StackTraceElement element) {
        return element == null ? "(unknown)" : element.toString();
    }
}
