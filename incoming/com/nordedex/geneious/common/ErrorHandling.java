package com.nordedex.geneious.common;

/**
 * How unexpected states are handled.
 */
public final class ErrorHandling {
    private ErrorHandling() {
    }

    /**
     * @return whether unexpected states are worked around rather than thrown as errors: in release builds,
     * which run from a distribution
     */
    public static boolean isLenient() {
        return Program.isRunningFromADistribution();
    }
}
