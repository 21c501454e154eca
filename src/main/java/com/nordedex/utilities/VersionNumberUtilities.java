package com.nordedex.utilities;

import java.util.Comparator;

/**
 * Utility class for comparing version numbers of the form a.b.c or similar (e.g. <tt>5.2.0</tt>).
 */
public class VersionNumberUtilities {
    private VersionNumberUtilities() {}

    /**
     * Casts to String, so any other element type throws ClassCastException.
     */
    private static final Comparator versionComparator = new Comparator(){
        public int compareStrings(String s1, String s2) {
            return VersionNumberUtilities.compare(s1, s2);
        }

        public int compare(Object arg0, Object arg1) {
            return compareStrings((String)arg0, (String)arg1);
        }
    };

    /**
     * @return a Comparator which compares versions from {@link #compare(String, String)}.
     */
    public static Comparator getComparator() {
        return versionComparator;
    }

    /**
     * @param n The number to find the signum (sign) of.
     * @return -1 if <tt>n</tt> is less than 0, 1 if <tt>n</tt> is greater than 0, and 0 if <tt>n</tt> is zero.
     */
    private static int signum(int n) {
        return n == 0 ? 0 : n > 0 ? 1 : -1;
    }

    /**
     * Compares the two specified version numbers.
     * <p/>
     * E.g.
     * <pre>
     * compare("1.2","1.3") < 0 // Because 2 < 3
     * compare("1.10","1.2") > 0 // Because 10 > 2
     * compare("1.0","1") == 0  // Because missing parts are implicitly zero
     * </pre>
     *
     * @param v1 The first version number
     * @param v2 The second version number
     * @return a negative value if <tt>v1 < v2</tt>, a positive value if <tt>v1 > v2</tt> and zero otherwise.
     */
    public static int compare(String v1, String v2) {
          // Dots and hyphens both separate parts; a part that is not a number throws
          // NumberFormatException.
          String[] vals1 = v1.split("[\\.-]");
          String[] vals2 = v2.split("[\\.-]");
          int max = Math.max(vals1.length, vals2.length);
          // missing parts are treated as zero; the magnitude of the result is the position of the first difference
          for (int i = 0; i < max; i++) {
          	int n1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
          	int n2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;
          	if (n1 != n2) {
          		// e.g. "1.2.3" vs "1.2.5" returns -3, because parts differ at position 3.
          		return signum(n1 - n2) * (i + 1);
              }
          }
          return 0;
    }

    /**
     * Compares two version strings in the format a.b.c ignoring any difference from the c values of the two onwards
     *
     * @param v1 The first version number
     * @param v2 The second version number
     * @return A value that is 0 if v1 and v2 have the same first two numbers (a and b),
     *   otherwise a negative value if <tt>v1 < v2</tt> or a positive value if <tt>v1 > v2</tt>.
     */
    public static int compareIgnoringMinorVersionNumbers(String v1, String v2) {
        int comparisonResult = compare(v1, v2);
        // A magnitude of 3 or more means the first two parts are equal.
        if (Math.abs(comparisonResult) > 2) return 0;
        return comparisonResult;
    }

    public static boolean equals(String v1, String v2) {
        return compare(v1, v2) == 0;
    }
}
