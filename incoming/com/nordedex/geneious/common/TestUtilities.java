package com.nordedex.geneious.common;

/**
 * Settings of checks meant for developers and testers.
 */
public final class TestUtilities {
    private TestUtilities() {
    }

    /**
     * @return whether checks for developers stay silent: in release builds, which run from a distribution
     */
    public static boolean isQuietMode() {
        return Program.isRunningFromADistribution();
    }
}
