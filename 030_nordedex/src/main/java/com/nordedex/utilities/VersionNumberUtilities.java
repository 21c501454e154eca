package com.nordedex.utilities;

import java.util.Comparator;

public class VersionNumberUtilities {
    private VersionNumberUtilities() {
    }

    private static final Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return VersionNumberUtilities.compare(o1, o2);
        }
    };

    public static Comparator<String> getComparator() {
        return comparator;
    }

    private static int signum(int i) {
        return i == 0 ? 0 : (i > 0 ? 1 : -1);
    }

    /**
     * Compares two strings representing version numbers.
     *
     * @param version1 First version to compare
     * @param version2 Second version to compare
     * @return 0 if the version numbers are equal.
     *         +x if version1 > version2 and the first different version number position is x.
     *         -y if version1 < version2 and the first different version number position is y
     */
    public static int compare(String version1, String version2) {
        final String[] version1Parts = version1.split("[\\.-]");
        final String[] version2Parts = version2.split("[\\.-]");
        final int maxNumbers = Math.max(version1Parts.length, version2Parts.length);
        for(int i=0; i < maxNumbers; i++) {
            int v1Number = i < version1Parts.length ? Integer.parseInt(version1Parts[i]) : 0;
            int v2Number = i < version2Parts.length ? Integer.parseInt(version2Parts[i]) : 0;
            if(v1Number != v2Number) {
                return signum(v1Number - v2Number) * (i+1);
            }
        }
        return 0;
    }

    /**
     * Returns true if the passed in version numbers are equal
     *
     * @param version1 First version to check
     * @param version2 Second version to check
     * @return true if the version numbers are equal
     */
    public static boolean equals(String version1, String version2) {
        return compare(version1, version2) == 0;
    }

    /**
     * Compares two strings representing version numbers, ignoring changes from the third version number on.
     *
     * @param version1 First version to compare
     * @param version2 Second version to compare
     * @return 0 if the version numbers are equal or the first difference is in the third or a later version number.
     *         +x if version1 > version2 and the first different version number position is x.
     *         -y if version1 < version2 and the first different version number position is y
     */
    public static int compareIgnoringMinorVersionNumbers(String version1, String version2) {
        int result = compare(version1, version2);
        return Math.abs(result) > 2 ? 0 : result;
    }

}
