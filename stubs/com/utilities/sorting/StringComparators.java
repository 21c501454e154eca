// Stand-in for com.utilities.sorting.StringComparators (natural-order string comparison library; not served by any registry).
package com.utilities.sorting;

import java.text.Collator;
import java.util.Comparator;

/**
 * Natural-order string comparators for what is shown to the user.
 */
public class StringComparators {

    private StringComparators() {
    }

    /**
     * @return a comparator that orders digit runs by value and the text between them by the default locale's collator
     */
    public static Comparator<String> displayOrder() {
        final Collator collator = Collator.getInstance();
        return new Comparator<String>() {
            public int compare(String s1, String s2) {
                return com.text.sorting.StringComparator.compare(s1, s2, false, collator, false);
            }
        };
    }
}
