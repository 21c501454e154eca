// Stand-in for com.common.text.StringComparison (natural-order string comparison library; not served by any registry).
package com.common.text;

/**
 * Compares strings in natural order: digit runs by value, text ignoring case.
 */
public class StringComparison {

    private StringComparison() {
    }

    public static int compare(String s1, String s2) {
        return com.text.sorting.StringComparator.compare(s1, s2, false, null, false);
    }
}
