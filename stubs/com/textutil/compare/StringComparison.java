// Stand-in for com.textutil.compare.StringComparison (natural-order string comparison library; not served by any registry).
package com.textutil.compare;

import com.text.sorting.StringComparator;

/**
 * Natural-order string comparison: digit runs by value, text ignoring case.
 */
public class StringComparison {

    private StringComparison() {
    }

    public static int compare(String s1, String s2) {
        return StringComparator.compare(s1, s2, false, null, false);
    }
}
