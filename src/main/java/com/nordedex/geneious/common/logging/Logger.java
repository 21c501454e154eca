package com.nordedex.geneious.common.logging;

import com.nordedex.geneious.common.logs.Logs;

/**
 * Debug-level logging for algorithm code; messages go to the shared log at fine level.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * @param message logged at fine level, shown only when debug logging is on
     */
    public static void debug(String message) {
        Logs.fine(message);
    }
}
