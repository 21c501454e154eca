// Stand-in for com.textutil.sort.StringOrder (natural-order string comparison library; not served by any registry).
package com.textutil.sort;

/**
 * Compares strings in natural order: digit runs by value, text ignoring case.
 */
public class StringOrder {

    private StringOrder() {
    }

    public static int compare(String s1, String s2) {
        return com.text.sorting.StringComparator.compare(s1, s2, false, null, false);
    }
}
