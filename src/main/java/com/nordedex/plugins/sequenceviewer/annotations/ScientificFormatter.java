/*
 * Turns numbers written in e-notation into HTML powers of ten, either as a single value or as a
 * slash-separated list formatted part by part. Text that is not a well-formed decimal base
 * followed by an integer exponent is returned unchanged, so ordinary values pass straight through.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

public class ScientificFormatter {

    public static String formatSlashSeparated(String s) {
        // Without a slash the whole string is formatted as one value.
        if (s.indexOf('/') < 0) {
            return toScientificHtml(s);
        }
        Function<String,String> fmt = new Function<String, String>() {
            public String formatPart(String part) {
                return toScientificHtml(part);
            }

            public String apply(String input) {
                return formatPart(input);
            }
        };
        // Splitting keeps empty parts, so "1e5/" becomes the formatted first part followed by a
        // slash and an empty part.
        Iterable<String> parts = Splitter.on('/').split(s);
        String joined = Joiner.on('/').join(Collections2.transform(ImmutableList.copyOf(parts), fmt));
        return joined;
    }

    public static String toScientificHtml(String string) {
        // Turns e-notation such as 1.5e-3 into an HTML power of ten; anything else is returned unchanged
        if (string == null || string.length() < 3) {
            return string;
        }
        int ePos = string.toLowerCase().indexOf('e');
        // Handles a missing 'e' and a leading 'e'; the first 'e' is used, in either case.
        if (ePos < 1) {
            return string;
        }
        String base = string.substring(0, ePos);
        String exponent = string.substring(ePos + 1);
        if (exponent.length() < 1) {
            return string;
        }
        // The base may have a sign and a decimal point, but the exponent may only have a sign, so
        // "2.5e3" is formatted while "2e1.5" is returned unchanged.
        if (!isDecimalNumber(base, true, true) || !isDecimalNumber(exponent, true, false)) {
            return string;
        }
        // For example, "1.5e-3" becomes "1.5 &times; 10 <sup>-3</sup>".
        return base + " &times; 10 <sup>" + exponent + "</sup>";
    }

    /**
     * Only digits are accepted, with an optional leading minus and at most one interior decimal
     * point when the flags allow them; the parts on either side of the point are checked as plain
     * digit strings.
     */
    private static boolean isDecimalNumber(String string, boolean allowNegativeSign, boolean allowDecimalPoint) {
        if (string.startsWith("-")) {
            if (!allowNegativeSign) {
                return false;
            }
            string = string.substring(1);
        }
        int decimalPos = string.indexOf('.');
        if (decimalPos >= 0) {
            // A decimal point may not be first or last, so ".5" and "5." are rejected.
            if (!allowDecimalPoint || decimalPos == 0 || decimalPos == string.length() - 1) {
                return false;
            }
            return isDecimalNumber(string.substring(0, decimalPos), false, false) && isDecimalNumber(string.substring(decimalPos + 1), false, false);
        } else {
            for (int i = 0; i < string.length(); i++) {
                if (!Character.isDigit(string.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }

}
