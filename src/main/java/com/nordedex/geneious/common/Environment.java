package com.nordedex.geneious.common;

/**
 * How the application was started.
 */
public final class Environment {
    /** System property that starts the application in safe mode, e.g. -DsafeMode=true. */
    public static final String SAFE_MODE_PROPERTY = "safeMode";

    private Environment() {
    }

    /**
     * @return whether the application runs in safe mode, in which damaged local data is tolerated and reported
     * instead of stopping the application
     */
    public static boolean isSafeMode() {
        return Boolean.getBoolean(SAFE_MODE_PROPERTY);
    }
}
