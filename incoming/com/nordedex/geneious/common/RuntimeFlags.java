package com.nordedex.geneious.common;

/**
 * Switches that change how the program checks itself while running.
 */
public final class RuntimeFlags {
    private RuntimeFlags() {
    }

    /**
     * @return whether checks that a step finishes in time are off: when running under a debugger
     */
    public static boolean isTimeoutCheckDisabled() {
        return DebugEnvironment.isDebugging();
    }
}
