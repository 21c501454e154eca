/*
 * Static wrappers that send messages to one named java.util.logging logger, choosing a level per
 * method: info for log, logAction and info, fine for debug, then warning and severe.
 */
package com.nordedex.geneious.common.log;

import java.util.logging.Logger;

/**
 * Static log of what the application is doing.
 */
public final class ActivityLog {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.activity");

    private ActivityLog() {
    }

    public static void log(String message) {
        LOG.info(message);
    }

    /**
     * Records something the user asked for.
     */
    public static void logAction(String action) {
        LOG.info("User action: " + action);
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void debug(String message) {
        // Fine is below the default INFO level, so these messages are dropped unless the logger's
        // level is lowered.
        LOG.fine(message);
    }

    public static void warning(String message) {
        LOG.warning(message);
    }

    public static void error(String message) {
        LOG.severe(message);
    }
}
