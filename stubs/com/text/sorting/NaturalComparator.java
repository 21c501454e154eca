// Stand-in for com.text.sorting.NaturalComparator (natural-order string comparison library; not served by any registry).
package com.text.sorting;

import java.text.Collator;
import java.util.Comparator;

/**
 * Natural-order comparison: digit runs by value, so "a9" comes before "a10".
 */
public class NaturalComparator {

    private NaturalComparator() {
    }

    /**
     * Compares in natural order, with case counting in the text between numbers.
     */
    public static int compareNatural(String s1, String s2) {
        return StringComparator.compare(s1, s2, true, null, false);
    }

    /**
     * @return a natural-order comparator whose text runs are compared by the default locale's collator
     */
    public static Comparator<String> getLocaleComparator() {
        return StringComparators.collatorComparator(Collator.getInstance());
    }
}
