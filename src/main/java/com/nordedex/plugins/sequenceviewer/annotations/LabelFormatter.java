package com.nordedex.plugins.sequenceviewer.annotations;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

/**
 * General annotation label formatting stuff
 */
public class LabelFormatter {

    /**
     * Given an annotation path, replace scientific notation (like 12.34e-56 with 12.34 x (10^-56)), if scientific
     * notation is found in the path
     *
     * @param path the path to replace scientific notation within. Path segments are separated by forward slash
     * @return the modified string, or the original string if it does not contain scientific notation
     */
    public static String formatPath(String path) {
        // Without a slash the whole path is one segment, so the splitter and joiner are skipped.
        if (path.indexOf('/') < 0) {
            return formatScientific(path);
        }
        Function<String, String> formatter = new Function<String, String>() {
            public String formatSegment(String s) {
                return formatScientific(s);
            }

            @Override
            public String apply(String s) {
                return formatSegment(s);
            }
        };
        // Empty segments from leading, trailing or doubled slashes are kept, so joining restores
        // every slash unchanged.
        Iterable<String> split = Splitter.on('/').split(path);
        // The list is copied before transforming because Collections2.transform needs a
        // Collection, not an Iterable.
        return Joiner.on('/').join(Collections2.transform(ImmutableList.copyOf(split), formatter));
    }

    /**
     * If this string is of the form 12e-34, then format it as 12 x 10 <sup>-34</sup> (html-ified)
     * @param s the string to replace scientific notation within
     * @return the modified string, or the original string if it does not contain scientific notation
     */
    public static String formatScientific(String s) {
        if (s == null || s.length() < 3) {
            return s;   // Strings this short can't be scientific notation
        }
        // Only the first 'e' or 'E' is used as the split point, so "1e2e3" leaves "2e3" as the
        // exponent, which fails the numeric check.
        int eindx = s.toLowerCase().indexOf('e');
        // An 'e' at index 0 leaves no mantissa, so "e10" is returned unchanged.
        if (eindx < 1) {
            return s;
        }
        String firstPart = s.substring(0, eindx);
        String secondPart = s.substring(eindx + 1);
        if (secondPart.length() < 1) {
            return s;
        }
        // The exponent may carry a minus sign but no decimal point: "1.5e-3" becomes "1.5 &times;
        // 10 <sup>-3</sup>", while "1e2.5" stays as is.
        if (isNumeric(firstPart, true, true) && isNumeric(secondPart, true, false)) {
            return firstPart + " &times; 10 <sup>" + secondPart + "</sup>";
        }
        return s;
    }

    /**
     * Accepts only ASCII-style digit runs with at most one leading '-' and one interior '.'; a '+'
     * sign is always rejected.
     */
    private static boolean isNumeric(String string, boolean isSignAllowed, boolean isDecimalPointAllowed) {
        if (string.startsWith("-")) {
            if (!isSignAllowed) {
                return false;
            }
            string = string.substring(1);
        }
        int indexOfDecimalPoint = string.indexOf('.');
        if (indexOfDecimalPoint >= 0) {
            // A point at either end fails, so ".5" and "5." are not numeric.
            if (!isDecimalPointAllowed || indexOfDecimalPoint == 0 || indexOfDecimalPoint == string.length() - 1) {
                return false;
            }
            // Each side is checked again with sign and point disallowed, so a second '.' or '-'
            // after the first point fails.
            return isNumeric(string.substring(0, indexOfDecimalPoint), false, false) &&
                    isNumeric(string.substring(indexOfDecimalPoint + 1), false, false);
        } else {
            // An empty string passes this loop, so a lone "-" counts as numeric.
            for (int i = 0; i < string.length(); i++) {
                if (!Character.isDigit(string.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }
}
