package com.nordedex.plugins.sequenceviewer.annotations;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Utility methods that convert numbers in scientific notation like 5.0E-2 to a HTML formatted number like
 * 5.0 &times; 10 <sup>-2</sup>
 */
public class ScientificNotationFormatter {

    /**
     * Converts a path like "interpro/Ank/IPR002110/0.0E0" to a HTML formatted string like
     * "interpro/Ank/IPR002110/0.0 &times; 10 <sup>0</sup>"
     *
     * @param path the path to convert
     * @return the converted path if the path contained a numeric component in scientific notation.
     */
    public static String formatPath(String path) {

        // Common case of no slashes (like 5.4E1)
        if(path.indexOf('/') < 0) {
            // A value without slashes is formatted directly, which avoids splitting it.
            return formatScientific(path);
        }

        Function<String, String> converter = new Function<String, String>() {
            public String apply(String from) {
                return formatScientific(from);
            }
        };
        Iterable<String> parts = Splitter.on('/').split(path);
        // The transform view is lazy, so the parts are copied first and each one is converted
        // exactly once, when joined.
        List<String> list = ImmutableList.copyOf(parts);
        Collection<String> transformedParts = Collections2.transform(list, converter);
        return Joiner.on('/').join(transformedParts);
    }

   /**
     * Formats a number written in scientific notation like 5.1E-2 into HTML formatted text
     *
     * @param scientificNotation The number in scientific notation
     * @return HTML formated text of the number where 5.1E-2 will be converted to:
     *         5.1 &times; 10 <sup>-2</sup>
     *         If the input is not possible to format this method just returns it unchanged.
     *         <ul>
     *         <li><code>null</code> input results in a <code>null</code> string being returned</li>
     *         <li>An empty string returns an empty string</li>
     *         </ul>
     */
    public static String formatScientific(String scientificNotation) {
        // Fewer than 3 characters cannot hold a mantissa, an "e" and an exponent, e.g. "1e5" is
        // the shortest form accepted.
        if(scientificNotation == null || scientificNotation.length() < 3) return scientificNotation;

        int eIndex = scientificNotation.toLowerCase().indexOf('e');
        // An "e" at index 0 leaves no mantissa, and a missing "e" means the value is not in
        // scientific notation.
        if(eIndex < 1)
            return scientificNotation;

        String mantissa = scientificNotation.substring(0, eIndex);
        String exponent = scientificNotation.substring(eIndex +1);
        if(exponent.length() < 1) {
            return scientificNotation;
        }

        // The mantissa may be signed and decimal, while the exponent must be a signed integer, so
        // "5.1E-2" passes and "5E1.5" does not.
        if(isDecimalNumber(mantissa, true, true) && isDecimalNumber(exponent, true, false)) {
            return mantissa+" &times; 10 <sup>"+exponent+"</sup>";
        }
        else {
            return scientificNotation;
        }
    }

    private static boolean isDecimalNumber(String s, boolean isLeadingSignAllowed, boolean isDecimalPointAllowed) {
        if(s.startsWith("-")) {
            if(isLeadingSignAllowed) {
                s = s.substring(1);
            }
            else {
                return false;
            }
        }
        int decimalPoint = s.indexOf('.');
        if(decimalPoint >= 0) {
            // Both sides of the point must be present, so "5." and ".5" are rejected.
            if(!isDecimalPointAllowed || decimalPoint == 0 || decimalPoint == s.length() - 1) {
                return false;
            }
            else {
                return isDecimalNumber(s.substring(0, decimalPoint), false, false) &&
                        isDecimalNumber(s.substring(decimalPoint +1), false, false);
            }
        }
        // An empty string passes this loop, so a lone "-" counts as a number here.
        for(int i=0; i<s.length(); i++) {
            if(!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
