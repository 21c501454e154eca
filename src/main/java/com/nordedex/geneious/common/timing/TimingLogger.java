package com.nordedex.geneious.common.timing;

import java.util.logging.Logger;

/**
 * Logs how long something took when it took at least a given number of milliseconds.
 */
public final class TimingLogger {
    private static final Logger LOG = Logger.getLogger("com.nordedex.geneious.timing");

    private TimingLogger() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return the milliseconds elapsed since startMillis
     */
    public static long logElapsed(long startMillis, long thresholdMillis, String description) {
        long elapsed = currentTimeMillis() - startMillis;
        if (elapsed >= thresholdMillis) {
            LOG.info("Took " + String.format("%,d", elapsed) + " milliseconds " + description);
        }
        return elapsed;
    }
}
