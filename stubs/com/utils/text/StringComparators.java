// Stand-in for com.utils.text.StringComparators (natural-order string comparison library; not served by any registry).
package com.utils.text;

import java.util.Comparator;

/**
 * Natural-order string comparators: digit runs by value, text ignoring case.
 */
public class StringComparators {

    private static final Comparator<String> NATURAL = new Comparator<String>() {
        public int compare(String s1, String s2) {
            return com.text.sorting.StringComparator.compare(s1, s2, false, null, false);
        }
    };

    private StringComparators() {
    }

    public static Comparator<String> getComparator() {
        return NATURAL;
    }
}
