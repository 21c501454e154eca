package com.nordedex.utilities;

/**
 * Switches for debugging and testing, read from system properties.
 */
public class DebugFlags {
    private DebugFlags() {
    }

    /**
     * @return true when the program runs an automated batch test (system property "batchTest" is "true")
     */
    public static boolean isBatchTest() {
        return Boolean.getBoolean("batchTest");
    }
}
