// Stand-in for com.sorting.text.NameComparator (natural-order string comparison library; not served by any registry).
package com.sorting.text;

import com.text.sorting.StringComparator;

/**
 * Compares names in natural order: digit runs by value, text ignoring case.
 */
public class NameComparator {

    private NameComparator() {
    }

    public static int compareNames(String name1, String name2) {
        return StringComparator.compare(name1, name2, false, null, false);
    }
}
