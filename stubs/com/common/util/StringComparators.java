// Stand-in for com.common.util.StringComparators (natural-order string comparison library; not served by any registry).
package com.common.util;

import java.util.Comparator;

/**
 * Natural-order string comparators (digit runs by value) for labels and for values.
 */
public class StringComparators {

    private static final Comparator<String> LABELS = new Comparator<String>() {
        public int compare(String s1, String s2) {
            return com.text.sorting.StringComparator.compare(s1, s2, false, null, false);
        }
    };

    private static final Comparator<String> VALUES = new Comparator<String>() {
        public int compare(String s1, String s2) {
            return com.text.sorting.StringComparator.compare(s1, s2, true, null, false);
        }
    };

    private StringComparators() {
    }

    /**
     * @return a comparator for labels, ignoring case
     */
    public static Comparator<String> forLabels() {
        return LABELS;
    }

    /**
     * @return a comparator for values, where case counts, so values differing only in case keep a fixed order
     */
    public static Comparator<String> forValues() {
        return VALUES;
    }
}
