package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging helpers writing to one java.util.logging logger, with timing helpers for logging slow
 * steps.
 */
public final class Log {

    private static final Logger logger = Logger.getLogger(Log.class.getName());

    private Log() {
    }

    public static void trace(String message) {
        logger.finest(message);
    }

    public static void debug(String message) {
        logger.fine(message);
    }

    /**
     * Logs a debug message built with {@link String#format(String, Object...)}; the formatting is skipped
     * when debug messages are not being logged.
     */
    public static void debug(String format, Object... arguments) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(format, arguments));
        }
    }

    public static void info(String message) {
        logger.info(message);
    }

    /**
     * Same as {@link #info(String)}.
     */
    public static void log(String message) {
        info(message);
    }

    public static void warn(String message) {
        logger.warning(message);
    }

    /**
     * Same as {@link #warn(String)}.
     */
    public static void warning(String message) {
        logger.warning(message);
    }

    public static void error(String message) {
        logger.severe(message);
    }

    /**
     * @return the current time in milliseconds, to pass to {@link #logElapsed(long, long, String)}
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Same as {@link #currentTime()}.
     */
    public static long now() {
        return currentTime();
    }

    /**
     * Same as {@link #currentTime()}; pairs with {@link #logSlow(long, long, String)}.
     */
    public static long startTimer() {
        return currentTime();
    }

    /**
     * Logs (at info level) how long a step took if it took at least thresholdMillis.
     *
     * @param startTime       a value from {@link #currentTime()} taken when the step began
     * @param thresholdMillis quicker steps are not logged
     * @param label           names the step in the message
     */
    public static void logElapsed(long startTime, long thresholdMillis, String label) {
        long elapsed = currentTime() - startTime;
        if (elapsed >= thresholdMillis) {
            logger.info(label + " took " + elapsed + " ms");
        }
    }

    /**
     * Like {@link #logElapsed(long, long, String)} but logs the slow step as a warning.
     */
    public static void logSlow(long startTime, long thresholdMillis, String label) {
        long elapsed = currentTime() - startTime;
        if (elapsed >= thresholdMillis) {
            logger.warning(label + " was slow: took " + elapsed + " ms");
        }
    }
}
