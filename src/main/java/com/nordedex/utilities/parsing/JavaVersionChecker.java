package com.nordedex.utilities.parsing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the version of the running Java with a minimum version given as a major version and update
 * number (for example 8 update 171, written "1.8.0_171", or 11 update 3, written "11.0.3").
 */
public class JavaVersionChecker {

    /**
     * "1.8.0_171" (major 8, update 171) or "11.0.3", "17", "21.0.1+12" (major, minor, update/patch).
     */
    private static final Pattern LEGACY_VERSION = Pattern.compile("1\\.(\\d+)(?:\\.\\d+)?(?:_(\\d+))?.*");
    private static final Pattern MODERN_VERSION = Pattern.compile("(\\d+)(?:\\.\\d+(?:\\.(\\d+))?)?.*");

    private JavaVersionChecker() {
    }

    /**
     * @param requiredMajorVersion  the oldest acceptable major version
     * @param requiredUpdateVersion the oldest acceptable update of that major version
     * @return true if the running Java (the java.version system property) is older than the given version;
     *         false if it is as new or newer, or if its version cannot be read
     */
    public static boolean isBelowMinimum(int requiredMajorVersion, int requiredUpdateVersion) {
        return isBelowMinimum(System.getProperty("java.version"), requiredMajorVersion, requiredUpdateVersion);
    }

    static boolean isBelowMinimum(String javaVersion, int requiredMajorVersion, int requiredUpdateVersion) {
        if (javaVersion == null) {
            return false;
        }
        Matcher matcher = LEGACY_VERSION.matcher(javaVersion);
        if (!matcher.matches()) {
            matcher = MODERN_VERSION.matcher(javaVersion);
            if (!matcher.matches()) {
                return false;
            }
        }
        int major = Integer.parseInt(matcher.group(1));
        int update = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        if (major != requiredMajorVersion) {
            return major < requiredMajorVersion;
        }
        return update < requiredUpdateVersion;
    }
}
