// Stand-in for com.text.order.TextOrder (natural-order string comparison library; not served by any registry).
package com.text.order;

/**
 * Compares strings in natural order: digit runs by value, text ignoring case.
 */
public class TextOrder {

    private TextOrder() {
    }

    public static int compare(String s1, String s2) {
        return com.text.sorting.StringComparator.compare(s1, s2, false, null, false);
    }
}
