package com.nordedex.geneious.common.b;

import com.nordedex.geneious.common.logs.Logs;

/**
 * Obfuscated log helper: {@link #a()} starts timing, {@link #a(long, int, String)} logs slow steps,
 * {@link #b(String)} and {@link #c(String)} log messages.
 */
public final class b {
    private b() {
    }

    /**
     * @return the current time in milliseconds
     */
    public static long a() {
        return System.currentTimeMillis();
    }

    /**
     * Logs how long a step took if it took at least thresholdMillis.
     *
     * @return the milliseconds taken
     */
    public static long a(long startMillis, int thresholdMillis, String description) {
        long elapsed = System.currentTimeMillis() - startMillis;
        if (elapsed >= thresholdMillis) {
            Logs.info("Took " + elapsed + " milliseconds " + description);
        }
        return elapsed;
    }

    public static void b(String message) {
        Logs.info(message);
    }

    public static void c(String message) {
        Logs.warning(message);
    }
}
