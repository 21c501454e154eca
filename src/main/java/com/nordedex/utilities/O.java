package com.nordedex.utilities;

/**
 * Compares version numbers such as "38.86" or "4.1105".
 */
public final class O {

    private O() {
    }

    /**
     * Compares the numeric parts one by one ("38.9" is less than "38.10"); a missing part counts as 0 and a
     * part that is not a number is compared as text.
     *
     * @return negative, zero or positive as version1 is lower than, equal to or higher than version2
     */
    public static int compare(String version1, String version2) {
        String[] parts1 = version1.split("[._-]");
        String[] parts2 = version2.split("[._-]");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            int result;
            try {
                result = Long.compare(Long.parseLong(part1), Long.parseLong(part2));
            } catch (NumberFormatException e) {
                result = part1.compareTo(part2);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
