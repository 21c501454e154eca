package com.nordedex.geneious.common;

/**
 * What kind of build this is.
 */
public final class BuildType {
    private BuildType() {
    }

    public static boolean isBeta() {
        return VersionChecks.isBeta();
    }
}
