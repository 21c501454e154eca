// Stand-in for com.shared.util.ColumnComparators (natural-order string comparison library; not served by any registry).
package com.shared.util;

import java.util.Comparator;

/**
 * Natural-order string comparators: digit runs by value, text ignoring case.
 */
public class ColumnComparators {

    private static final Comparator<String> NATURAL = new Comparator<String>() {
        public int compare(String s1, String s2) {
            return com.text.sorting.StringComparator.compare(s1, s2, false, null, false);
        }
    };

    private ColumnComparators() {
    }

    public static Comparator<String> getComparator() {
        return NATURAL;
    }
}
