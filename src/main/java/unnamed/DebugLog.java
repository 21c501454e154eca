package unnamed;

import java.util.logging.Logger;

/**
 * Static helpers for debugging output, written to a java.util.logging logger: ordinary debug messages at
 * fine level, verbose ones at finest level, information at info level and warnings at warning level.
 */
public final class DebugLog {

    private static final Logger logger = Logger.getLogger(DebugLog.class.getName());

    private DebugLog() {
    }

    public static void log(String message) {
        logger.fine(message);
    }

    /**
     * Same as {@link #log(String)}.
     */
    public static void debug(String message) {
        logger.fine(message);
    }

    /**
     * Same as {@link #log(String)}.
     */
    public static void d(String message) {
        logger.fine(message);
    }

    /**
     * Logs detail that is usually too much even for debugging.
     */
    public static void verbose(String message) {
        logger.finest(message);
    }

    /**
     * Same as {@link #log(String)}.
     */
    public static void print(String message) {
        logger.fine(message);
    }

    public static void error(String message) {
        logger.severe(message);
    }

    public static void info(String message) {
        logger.info(message);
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
}
