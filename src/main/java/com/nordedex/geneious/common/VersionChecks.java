package com.nordedex.geneious.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Questions about the running version: whether it is a beta, when it was built, what it may update.
 */
public final class VersionChecks {
    private VersionChecks() {
    }

    /**
     * @return whether the version string marks a beta, e.g. "5.4.2 beta"
     */
    public static boolean isBeta() {
        return Program.version().toLowerCase(Locale.ROOT).contains("beta");
    }

    public static boolean isBetaVersion() {
        return isBeta();
    }

    /**
     * @return the build date of {@link Program#buildDate()}, which has the form "2009-08-06 15:54"
     */
    public static Date getBuildDate() throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(Program.buildDate());
    }

    /**
     * @return whether plugins may be updated from the plugin repository: only in release builds
     */
    public static boolean arePluginUpdatesAllowed() {
        return AppBuild.isReleaseBuild();
    }

    /**
     * @return false: the version alone never makes a license current; the license status decides
     */
    public static boolean isVersionCurrent() {
        return false;
    }
}
