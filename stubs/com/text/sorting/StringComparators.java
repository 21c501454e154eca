// Stand-in for com.text.sorting.StringComparators (natural-order string comparison library; not served by any registry).
package com.text.sorting;

import java.text.Collator;
import java.util.Comparator;

/**
 * Natural-order string comparisons (see {@link StringComparator}) as methods and comparators.
 */
public class StringComparators {

    private StringComparators() {
    }

    /**
     * Compares in natural order, ignoring case.
     */
    public static int compareStrings(String s1, String s2) {
        return StringComparator.compare(s1, s2, false, null, false);
    }

    /**
     * @return a natural-order comparator whose text runs are compared by the given collator
     */
    public static Comparator<String> collatorComparator(final Collator collator) {
        return new Comparator<String>() {
            public int compare(String s1, String s2) {
                return StringComparator.compare(s1, s2, false, collator, false);
            }
        };
    }
}
