// Stand-in for com.text.sorting.StringComparator (natural-order string comparison library; not served by any registry).
package com.text.sorting;

import java.text.Collator;

/**
 * Compares strings in natural order: runs of digits are compared by their numeric value, so "file2" comes before
 * "file10"; the text between them is compared as text.
 */
public class StringComparator {

    private StringComparator() {
    }

    /**
     * @param caseSensitive false to compare text ignoring case
     * @param collator      compares the text runs; null compares them by character
     * @param numbersAsText true to compare digit runs as text too (plain order instead of natural order)
     * @return negative, zero or positive as s1 sorts before, with or after s2
     */
    public static int compare(String s1, String s2, boolean caseSensitive, Collator collator, boolean numbersAsText) {
        int i1 = 0;
        int i2 = 0;
        int n1 = s1.length();
        int n2 = s2.length();
        while (i1 < n1 && i2 < n2) {
            boolean digits1 = Character.isDigit(s1.charAt(i1));
            boolean digits2 = Character.isDigit(s2.charAt(i2));
            int end1 = runEnd(s1, i1, digits1);
            int end2 = runEnd(s2, i2, digits2);
            int c;
            if (digits1 && digits2 && !numbersAsText) {
                c = compareNumbers(s1.substring(i1, end1), s2.substring(i2, end2));
            } else {
                c = compareText(s1.substring(i1, end1), s2.substring(i2, end2), caseSensitive, collator);
            }
            if (c != 0) {
                return c;
            }
            i1 = end1;
            i2 = end2;
        }
        return Integer.compare(n1 - i1, n2 - i2);
    }

    private static int runEnd(String s, int start, boolean digits) {
        int i = start;
        while (i < s.length() && Character.isDigit(s.charAt(i)) == digits) {
            i++;
        }
        return i;
    }

    /** Compares two digit runs by value; with equal values the one with fewer leading zeros comes first. */
    private static int compareNumbers(String a, String b) {
        String strippedA = stripLeadingZeros(a);
        String strippedB = stripLeadingZeros(b);
        if (strippedA.length() != strippedB.length()) {
            return Integer.compare(strippedA.length(), strippedB.length());
        }
        for (int i = 0; i < strippedA.length(); i++) {
            int c = Integer.compare(Character.digit(strippedA.charAt(i), 10), Character.digit(strippedB.charAt(i), 10));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length(), b.length());
    }

    private static String stripLeadingZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && Character.digit(digits.charAt(i), 10) == 0) {
            i++;
        }
        return digits.substring(i);
    }

    private static int compareText(String a, String b, boolean caseSensitive, Collator collator) {
        if (collator != null) {
            return collator.compare(a, b);
        }
        return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
    }
}
