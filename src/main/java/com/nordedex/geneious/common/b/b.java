package com.nordedex.geneious.common.b;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug logging helper: each method writes one message to the program log at its own level.
 */
public class b {
    private static final Logger LOGGER = Logger.getLogger(b.class.getName());

    /** Logs a very detailed debug message. */
    public static void a(String message) {
        LOGGER.log(Level.FINER, message);
    }

    /** Logs a fine-grained debug message. */
    public static void b(String message) {
        LOGGER.log(Level.FINE, message);
    }

    /** Logs an informational debug message. */
    public static void c(String message) {
        LOGGER.log(Level.INFO, message);
    }

    /** Logs a warning message. */
    public static void e(String message) {
        LOGGER.log(Level.WARNING, message);
    }

    /** Starts a timer for {@link #a(Long, long, String)}: the current time in nanoseconds. */
    public static Long a() {
        return System.nanoTime();
    }

    /** Logs how long the task begun at the timer took, when it took more than the given milliseconds. */
    public static void a(Long timer, long thresholdMillis, String task) {
        long millis = (System.nanoTime() - timer) / 1000000L;
        if (millis > thresholdMillis) {
            LOGGER.log(Level.FINE, "Took " + millis + " ms " + task);
        }
    }
}
