package com.nordedex.geneious.common.logging;

import com.nordedex.geneious.common.logs.Logs;

/**
 * The log of the BLAST and NCBI services: what they request, what the BLAST programs print, and what goes wrong.
 */
public final class BlastLogger {
    private BlastLogger() {
    }

    public static void log(String message) {
        Logs.info(message);
    }

    public static void info(String message) {
        Logs.info(message);
    }

    public static void logInfo(String message) {
        Logs.info(message);
    }

    public static void debug(String message) {
        Logs.fine(message);
    }

    /**
     * Logs what a BLAST program printed.
     */
    public static void logOutput(String output) {
        Logs.info(output);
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

    public static void logError(String message) {
        Logs.severe(message);
    }
}
