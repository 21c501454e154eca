package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * How the program is running: with or without a user interface, as a release or development build.
 */
public final class RuntimeMode {
    private RuntimeMode() {
    }

    public static boolean isHeadless() {
        return Geneious.isHeadless();
    }

    /**
     * @return whether this is a release build: one run from a distribution
     */
    public static boolean isRelease() {
        return Program.isRunningFromADistribution();
    }

    /**
     * @return whether unexpected states are tolerated rather than thrown as errors: in release builds
     */
    public static boolean isLenient() {
        return isRelease();
    }
}
