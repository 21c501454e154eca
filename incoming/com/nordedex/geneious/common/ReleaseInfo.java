package com.nordedex.geneious.common;

import java.text.ParseException;
import java.util.Date;

/**
 * When this version was released, and whether this is a release build.
 */
public final class ReleaseInfo {
    private ReleaseInfo() {
    }

    /**
     * @return the build date, which is the release date of a released version
     * @throws ParseException if the recorded build date cannot be read
     */
    public static Date getReleaseDate() throws ParseException {
        return VersionChecks.getBuildDate();
    }

    /**
     * @return whether this is a release build: one run from a distribution
     */
    public static boolean isRelease() {
        return Program.isRunningFromADistribution();
    }
}
