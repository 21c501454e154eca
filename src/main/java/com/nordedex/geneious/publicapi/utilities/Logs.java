package com.nordedex.geneious.publicapi.utilities;

/**
 * Logging for plugins: writes to the shared application log, with the same levels and console output as
 * {@link com.nordedex.geneious.common.logs.Logs}, which does the work.
 */
public class Logs {

    private Logs() {
    }

    /**
     * Logs a fine level message (not printed to the console).
     */
    public static void fine(String message) {
        com.nordedex.geneious.common.logs.Logs.fine(message);
    }

    /**
     * Logs an info level message and prints it to the console when not running from a distribution.
     */
    public static void info(String message) {
        com.nordedex.geneious.common.logs.Logs.info(message);
    }

    /**
     * Logs an info level message without printing it to the console.
     */
    public static void infoButNotToStandardOut(String message) {
        com.nordedex.geneious.common.logs.Logs.SHARED.info(message);
    }

    /**
     * Logs a warning level message and prints it to the console.
     */
    public static void warning(String message) {
        com.nordedex.geneious.common.logs.Logs.warning(message);
    }

    /**
     * @return a time stamp to pass to {@link #duration(long, long, String)}
     */
    public static long start() {
        return com.nordedex.geneious.common.logs.Logs.start();
    }

    /**
     * Logs how long has passed since startTime when it is at least the threshold.
     *
     * @param startTime        a value from {@link #start()}
     * @param thresholdInMilis durations below this are not logged
     * @param infoMessage      text appended to the logged duration
     * @return the duration in milliseconds
     */
    public static long duration(long startTime, long thresholdInMilis, String infoMessage) {
        return com.nordedex.geneious.common.logs.Logs.duration(startTime, thresholdInMilis, infoMessage);
    }
}
