/*
 * Converts cell text into typed field values and splits names into two parts. parse and
 * parseEnumerated both route through parseValue, which picks a conversion by the requested class.
 * It turns number, URN and URL format errors into a ParseException with offset 0, so callers
 * handle one checked exception. splitName cuts a trimmed name at a separator or case change chosen
 * by a strategy key.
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

/**
 * Parses strings into values suitable for storing as {@link com.nordedex.geneious.publicapi.documents.DocumentField}s.
 */
class FieldValueParser {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String ZONED_DATE_TIME_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    private static final List<SimpleDateFormat> DATE_FORMATS = Arrays.asList(
            new SimpleDateFormat(DATE_TIME_FORMAT),
            new SimpleDateFormat(ZONED_DATE_TIME_FORMAT)
    );

    /**
     * Parses the value ensuring it's type matches.
     *
     * @param value The String value to parse.
     * @param type The type of column.
     * @return The parsed value.
     * @throws java.text.ParseException If the value couldn't be parsed as the given type.
     */
    public static Object parse(String value, Class type) throws ParseException {
        return parseValue(value, type, null);
    }

    /**
     * Parses an enumerated field.
     * @param value the value to parse
     * @param enumeratedValues the list of values that this enumerated field may take
     * @return the parsed value
     * @throws ParseException if the input value is not a valid value for this field
     */
    public static Object parseEnumerated(String value, String[] enumeratedValues) throws ParseException {
        return parseValue(value, String.class, Arrays.asList(enumeratedValues));
    }

    /**
     * Enumerated values are allowed only with String; any other combination throws
     * IllegalArgumentException, as does an unsupported type. Matching against enumerated values is
     * exact and case-sensitive.
     */
    private static Object parseValue(String value, Class type, List<String> enumeratedValues) throws ParseException {
        if(type != String.class && enumeratedValues != null) {
            throw new IllegalArgumentException("type wasn't String.class (" + type + "), and enumeratedValues wasn't null " + Arrays.asList(enumeratedValues));
        }
        Object fieldValue;
        try {
            if(type == String.class) {
                if(enumeratedValues != null && !enumeratedValues.contains(value)) {
                    throw new ParseException("The value '"+value+"' was not a valid value. Valid values are: \n\n" + StringUtilities.join("\n", enumeratedValues), 0);
                }
                fieldValue = value;
            }
            else if(type == Integer.class) {
                fieldValue = new Integer(value);
            }
            else if(type == Long.class) {
                fieldValue = new Long(value);
            }
            else if(type == Double.class) {
                fieldValue = new Double(value);
            }
            else if(type == Float.class) {
                fieldValue = new Float(value);
            }
            else if(type == Percentage.class) {
                // For a percentage with a fixed number of decimal places (ie: 90.0, 92.2),
                // the decimal place should be preserved.
                Double percentage = Double.valueOf(value);
                // Decimal places are counted from the text after the last dot, so "92.20" keeps 2
                // places and "90" keeps 0. A failure in Double.valueOf becomes a ParseException.
                int dotIndex = value.lastIndexOf('.');
                int decimalPlaces = dotIndex < 0 ? 0 : value.length() - 1 - dotIndex;
                fieldValue = new Percentage(percentage, Math.max(0, decimalPlaces));
            }
            else if(type == URN.class) {
                fieldValue =  new URN(value);
            }
            else if(type == URL.class) {
                fieldValue = new URL(value);
            }
            else if(type == Boolean.class) {
                // Boolean.valueOf never fails: only "true", in any case, gives true, and every
                // other text, including "yes", gives false.
                fieldValue = Boolean.valueOf(value);
            }
            else {
                throw new IllegalArgumentException("Unexpected field type: " + type);
            }
            return fieldValue;
        } catch (NumberFormatException e) {
            throw new ParseException("The text \""+value+"\" wasn't a valid number", 0);
        } catch (MalformedURNException e) {
            throw new ParseException("The text \""+value+"\" wasn't a valid Geneious URN", 0);
        } catch (MalformedURLException e) {
            throw new ParseException("The text \""+value+"\" wasn't a valid URL", 0);
        }
    }

    /**
     * Strategy keys for splitName; a key not listed here is handled like AUTO.
     */
    public static final String AUTO = "auto",
            WHITESPACE = "whitespace",
            DASH = "dash",
            UNDERSCORE = "underscore",
            PIPE = "pipe",
            COLON = "colon",
            SEMICOLON = "semicolon",
            CASE_CHANGE = "case_change";

    /**
     * Returns the pair with the part after the split first and the part before it second; with
     * DASH, "abc-def" splits at index 3 and gives ("def", "abc"). With no split point, the whole
     * name comes first and the second part is empty. A blank name gives two empty strings.
     */
    public static Pair<String, String> splitName(String name, String splitStrategy) {
        name = name.trim();
        if(name.isEmpty()) {
            return new Pair<String, String>("", "");
        }

        String firstPart = "", secondPart = name;
        // firstPartEnd is where the first part stops and index is where the second begins; they
        // differ by one when a separator is skipped and are equal at a case change.
        int firstPartEnd = -1, index = 0;

        boolean lowerCase = Character.isLowerCase(name.charAt(0));
        switch(splitStrategy) {
            case DASH:
                // indexOf gives -1 when the character is absent, which leaves index at 0 and the
                // name unsplit.
                firstPartEnd = name.indexOf('-');
                 index = firstPartEnd + 1;
                break;
            case UNDERSCORE:
                firstPartEnd = name.indexOf('_');
                index = firstPartEnd + 1;
                break;
            case PIPE:
                firstPartEnd = name.indexOf('|');
                index = firstPartEnd + 1;
                break;
            case COLON:
                firstPartEnd = name.indexOf(':');
                index = firstPartEnd + 1;
                break;
            case SEMICOLON:
                firstPartEnd = name.indexOf(';');
                index = firstPartEnd + 1;
                break;
            case CASE_CHANGE:
                // Compares each later character's lowercase status with the first one's, so
                // "abcDef" splits at 3 into "abc" and "Def". Non-letters count as not lowercase,
                // so "abc1" also splits before the digit.
                for (int i = 1; i < name.length(); i++) {
                    if (lowerCase != Character.isLowerCase(name.charAt(i))) {
                        index = i;
                        firstPartEnd = i;
                        break;
                    }
                }
                break;
            case WHITESPACE:
                for (int i = 0; i < name.length(); i++) {
                    if (Character.isWhitespace(name.charAt(i))) {
                        firstPartEnd = i;
                        index = i + 1;
                        break;
                    }
                }
                break;
            case AUTO:
            default:
                // split at the first separator character or change of case
                for (int i = 0; i < name.length(); i++) {
                    // A separator is dropped from both parts, while a case change keeps the
                    // changed character in the second part. At i = 0 the case test compares the
                    // first character with itself and never fires, so only a leading separator can
                    // split there.
                    if (name.substring(i, i + 1).matches("[\\s|:;_-]")) {
                        firstPartEnd = i;
                        index = i + 1;
                        break;
                    } else if (lowerCase != Character.isLowerCase(name.charAt(i))) {
                        firstPartEnd = i;
                        index = i;
                        break;
                    }
                }
                break;
        }

        // A split needs a found point with text after it. A separator in last place, as in "abc-",
        // instead makes "abc" the pair's first element and leaves the second empty.
        if(firstPartEnd >= 0 && index < name.length()) {
            firstPart = name.substring(0, firstPartEnd).trim();
            secondPart = name.substring(index).trim();
        }
        else if(index == name.length()) {
            secondPart = name.substring(0, firstPartEnd);
        }
        return new Pair<String, String>(secondPart, firstPart);
    }
}
