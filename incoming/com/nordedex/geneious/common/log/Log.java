/*
 * Passes each message straight to the shared Logs, mapping info, warn and error onto its info,
 * warning and severe levels.
 */
package com.nordedex.geneious.common.log;

import com.nordedex.geneious.common.logs.Logs;

/**
 * Writes messages to the shared log.
 */
public final class Log {
    /**
     * Holds only static methods, so no instance is ever made.
     */
    private Log() {
    }

    public static void info(String message) {
        Logs.info(message);
    }

    public static void warn(String message) {
        Logs.warning(message);
    }

    public static void error(String message) {
        Logs.severe(message);
    }
}
