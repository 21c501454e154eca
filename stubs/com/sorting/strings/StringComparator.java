// Stand-in for com.sorting.strings.StringComparator (natural-order string comparison library; not served by any registry).
package com.sorting.strings;

/**
 * Compares strings in natural order: digit runs by value, text ignoring case.
 */
public class StringComparator {

    private StringComparator() {
    }

    public static int compareStrings(String s1, String s2) {
        return com.text.sorting.StringComparator.compare(s1, s2, false, null, false);
    }
}
