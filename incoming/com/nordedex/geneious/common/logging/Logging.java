package com.nordedex.geneious.common.logging;

import com.nordedex.geneious.common.logs.Logs;

/**
 * Writes messages to the shared log.
 */
public final class Logging {
    private Logging() {
    }

    public static void log(String message) {
        Logs.info(message);
    }
}
