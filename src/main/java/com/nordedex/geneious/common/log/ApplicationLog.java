/*
 * Static wrappers over one named java.util.logging logger; paired methods such as info and
 * logInfo, or debug and logDebug, log at the same level, and errors go out as severe.
 */
package com.nordedex.geneious.common.log;

import java.util.logging.Logger;

/**
 * Static application log.
 */
public final class ApplicationLog {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.application");

    private ApplicationLog() {
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void logInfo(String message) {
        LOG.info(message);
    }

    public static void debug(String message) {
        // Fine messages appear only when the logger's level is set below the default INFO.
        LOG.fine(message);
    }

    public static void logDebug(String message) {
        LOG.fine(message);
    }

    public static void logWarning(String message) {
        LOG.warning(message);
    }

    public static void logError(String message) {
        LOG.severe(message);
    }
}
