/*
 * Converts spreadsheet cell text into typed field values and splits identifiers into a leading
 * part and a remainder. parseValue and parseEnumeratedValue both go through parseValueOfType,
 * which returns a String, checked against the allowed values when a list is given, or builds one
 * of a fixed set of number, percentage, URN, URL or boolean types. Bad text becomes a
 * ParseException and an unsupported type an IllegalArgumentException. splitAtSeparator trims the
 * input, finds a split point according to one of the SPLIT_ mode names and returns the pair with
 * the remainder first and the leading part second.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

class FieldValueParser {

    public static final String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_TO_STRING_PATTERN = "EEE MMM dd HH:mm:ss zzz yyyy";
    private static final List<SimpleDateFormat> DATE_FORMATS = Arrays.asList(
            new SimpleDateFormat(ISO_DATE_TIME_PATTERN),
            new SimpleDateFormat(DATE_TO_STRING_PATTERN)
    );

    /**
     * Gets the Object value of specified String text based on supplied field type.
     * @param text The text to parse to an Object value
     * @param type The field value type
     * @return The Object value of the field
     * @throws ParseException if there is an error trying to do the parsing.
     */
    public static Object parseValue(String text, Class type) throws ParseException {
        return parseValueOfType(text, type, null);
    }

    public static Object parseEnumeratedValue(String value, String[] values) throws ParseException {
        // Enumerated fields are always treated as strings, so only membership in the allowed
        // values is checked.
        return parseValueOfType(value, String.class, Arrays.asList(values));
    }

    private static Object parseValueOfType(String value, Class type, List<String> enumeratedValues) throws ParseException {
        // An allowed-values list only applies to strings; pairing it with another type is a caller
        // error, not bad input.
        if(type != String.class && enumeratedValues != null) {
            throw new IllegalArgumentException("type wasn't String.class (" + type + "), and enumeratedValues wasn't null " + Arrays.asList(enumeratedValues));
        }
        try {
            if(type == String.class) {
                // Matching is exact and case-sensitive, via List.contains.
                if(enumeratedValues != null && !enumeratedValues.contains(value)) {
                    throw new ParseException("The value '"+value+"' was not a valid value. Valid values are: \n\n"+ StringUtilities.join("\n", enumeratedValues), 0);
                }
                return value;
            }
            if(type == Integer.class) {
                return new Integer(value);
            } else if(type == Long.class) {
                return new Long(value);
            } else if(type == Double.class) {
                return new Double(value);
            } else if(type == Float.class) {
                return new Float(value);
            } else if(type == Percentage.class) {
                Double number = Double.valueOf(value);
                // Decimal places are counted after the last dot, e.g. "12.50" gives 5 - 1 - 2 = 2,
                // so the percentage keeps the precision typed in the cell.
                int decimals = value.length() - 1 - value.lastIndexOf('.');
                return new Percentage(number, Math.max(0, decimals));
            } else if (type == URN.class) {
                return new URN(value);
            } else if(type == URL.class) {
                return new URL(value);
            } else if(type == Boolean.class) {
                // Boolean.valueOf never fails: "true" in any case gives true and every other text
                // gives false.
                return Boolean.valueOf(value);
            }
        } catch (NumberFormatException ex) {
            throw new ParseException("The text \"" + value + "\" wasn't a valid number", 0);
        } catch (MalformedURNException e) {
            throw new ParseException("The text \"" + value + "\" wasn't a valid Geneious URN", 0);
        } catch (MalformedURLException e) {
            throw new ParseException("The text \"" + value + "\" wasn't a valid URL", 0);
        }
        // Reached only when type matched none of the branches above.
        throw new IllegalArgumentException("Unexpected field type: " + type);
    }
    
    /**
     * These names are the accepted values of splitMode; any other non-null string is handled as
     * auto.
     */
    public static final String SPLIT_AUTO = "auto";
    public static final String SPLIT_WHITESPACE = "whitespace";
    public static final String SPLIT_DASH = "dash";
    public static final String SPLIT_UNDERSCORE = "underscore";
    public static final String SPLIT_PIPE = "pipe";
    public static final String SPLIT_COLON = "colon";
    public static final String SPLIT_SEMICOLON = "semicolon";
    public static final String SPLIT_CASE_CHANGE = "case_change";

    public static Pair<String, String> splitAtSeparator(String s, String splitMode) {
        // Input is trimmed first, so surrounding whitespace never counts as a separator and
        // all-whitespace input gives two empty strings.
        s = s.trim();

        if (s.isEmpty()){
            return new Pair<>("", "");
        }

        String remainder = s;
        String firstPart = "";

        int splitFrom = -1;
        int splitAfter = 0;
        // Case-change splitting compares each character with the first one; digits and symbols
        // count as not lower-case, so "ab12" splits into "ab" and "12".
        boolean firstStartWithLowerCase = Character.isLowerCase(s.charAt(0));
        // splitMode must not be null, since a switch on a null String throws NullPointerException.
        switch (splitMode) {
            case SPLIT_WHITESPACE:
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (Character.isWhitespace(c)) {
                        splitFrom = i;
                        splitAfter = i + 1;
                        break;
                    }
                }
                break;
            case SPLIT_DASH:
                // When the separator is absent, indexOf gives -1 and splitAfter becomes 0, which
                // the check below treats as no split, returning the whole text as remainder.
                splitFrom = s.indexOf('-');
                splitAfter = splitFrom + 1;
                break;
            case SPLIT_UNDERSCORE:
                splitFrom = s.indexOf('_');
                splitAfter = splitFrom + 1;
                break;
            case SPLIT_PIPE:
                splitFrom = s.indexOf('|');
                splitAfter = splitFrom + 1;
                break;
            case SPLIT_COLON:
                splitFrom = s.indexOf(':');
                splitAfter = splitFrom + 1;
                break;
            case SPLIT_SEMICOLON:
                splitFrom = s.indexOf(';');
                splitAfter = splitFrom + 1;
                break;
            case SPLIT_CASE_CHANGE:
                for (int i = 1; i < s.length(); i++) {
                    char character = s.charAt(i);
                    if (firstStartWithLowerCase != Character.isLowerCase(character)) {
                        splitFrom = i;
                        // splitFrom and splitAfter are equal here, so the character where the case
                        // changes starts the remainder instead of being dropped.
                        splitAfter = i;
                        break;
                    }
                }
                break;
            case SPLIT_AUTO:
            default:
                for (int i = 0; i < s.length(); i++) {
                    // If next character is whitespace, pipe, colon, semicolon, underscore or dash, split at that point
                    String nextChar = s.substring(i, i + 1);
                    // The scan stops at whichever comes first, a separator character or a change
                    // of letter case, e.g. "abc_123" splits at the underscore into "abc" and
                    // "123", while "abcDef-1" splits before "D".
                    if(nextChar.matches("[\\s|:;_-]")){
                        splitFrom = i;
                        splitAfter = i + 1;
                        break;
                    }
                    char c = s.charAt(i);
                    if (firstStartWithLowerCase != Character.isLowerCase(c)) {
                        splitFrom = i;
                        splitAfter = i;
                        break;
                    }
                }
                break;
        }

        // e.g. SPLIT_DASH on "ABC-123" gives splitFrom 3 and splitAfter 4, so firstPart is "ABC"
        // and remainder "123".
        if(splitFrom >= 0 && splitAfter < s.length()) {
            firstPart = s.substring(0, splitFrom).trim();
            remainder = s.substring(splitAfter).trim();
        } else if(splitAfter == s.length()) {
            remainder = s.substring(0, splitFrom);
        }

        return new Pair<>(remainder, firstPart);
    }
}
