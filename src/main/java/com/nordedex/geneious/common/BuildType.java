/*
 * Answers build-kind questions by delegating to VersionChecks and ApplicationInfo.
 */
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

    public static boolean isRelease() {
        // Goes through AppBuild to Program, so it always equals isDistribution.
        return ApplicationInfo.isReleaseBuild();
    }

    public static boolean isDistribution() {
        return ApplicationInfo.isDistribution();
    }
}
