package com.nordedex.utilities;

/**
 * Hides console output that libraries print and the user need not see; see {@link StandardOutFilter}.
 */
public class LoggerSuppressor {

    private LoggerSuppressor() {
    }

    /**
     * Hides what code in packages or classes starting with prefix prints to standard output.
     */
    public static void suppressPrefix(String prefix) {
        StandardOutFilter.ignoreStandardOutFromPackage(prefix);
    }

    /**
     * Hides what the named class or package prints to standard error (as its log messages).
     */
    public static void suppressLogger(String name) {
        StandardOutFilter.ignoreErrorFromPackage(name);
    }
}
