package com.nordedex.utilities;

/**
 * Compares version strings such as "5.2.1"; see {@link VersionNumberUtilities}.
 */
public class VersionComparator {

    private VersionComparator() {
    }

    /**
     * @return negative if v1 is older than v2, positive if newer, 0 if the same version
     */
    public static int compare(String v1, String v2) {
        return VersionNumberUtilities.compare(v1, v2);
    }

    /**
     * Compares only the major version (the first two numbers, e.g. "5.2" of "5.2.1").
     *
     * @return negative if v1's major version is older than v2's, positive if newer, 0 if the same
     */
    public static int compareMajorVersions(String v1, String v2) {
        return VersionNumberUtilities.compareIgnoringMinorVersionNumbers(v1, v2);
    }

    /**
     * Same as {@link #compareMajorVersions(String, String)}.
     */
    public static int compareMajor(String v1, String v2) {
        return compareMajorVersions(v1, v2);
    }
}
