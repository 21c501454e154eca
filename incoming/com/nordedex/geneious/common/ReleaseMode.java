package com.nordedex.geneious.common;

/**
 * Whether this is a release build.
 */
public final class ReleaseMode {
    private ReleaseMode() {
    }

    /**
     * @return whether this is a release build: one run from a distribution
     */
    public static boolean isRelease() {
        return Program.isRunningFromADistribution();
    }
}
