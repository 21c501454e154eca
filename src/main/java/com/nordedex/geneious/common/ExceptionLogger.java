package com.nordedex.geneious.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions that are handled without telling the user.
 */
public final class ExceptionLogger {
    private static final Logger LOG = Logger.getLogger(ExceptionLogger.class.getName());

    private ExceptionLogger() {
    }

    public static void log(String message, Throwable e) {
        LOG.log(Level.WARNING, message, e);
    }
}
