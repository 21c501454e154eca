package com.nordedex.geneious.common;

/**
 * Whether bad input is skipped or reported as an error.
 */
public final class ErrorPolicy {
    private ErrorPolicy() {
    }

    /**
     * @return whether bad input is skipped without an error: in release builds, which run from a distribution
     */
    public static boolean ignoreErrors() {
        return Program.isRunningFromADistribution();
    }
}
