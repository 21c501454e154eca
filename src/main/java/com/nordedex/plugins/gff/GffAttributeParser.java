/*
 * Turns a GFF attribute column into a list of key/value string arrays. parseAttributes rejects
 * text holding non-XML characters, trims it, then picks one of three formats: track-line
 * attributes (whitespace-separated key=value tokens that may hold quoted spaces), space-separated
 * "key value;" pairs, or ';'-separated key=value pairs. The choice between the last two is
 * detected once and stored in spaceSeparatedCache, so every later call on the same instance reuses
 * it, even for lines that would detect differently.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.StringSplitter;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Verifier;

/**
 * For parsing attribute lists in GFF
 */
public class GffAttributeParser {
    private static final String NAME_KEY = "name";
    private static final String TRACK_KEY = "track";
    /**
     * Null until a detection result has been stored; after that it fixes the format for this
     * parser.
     */
    private Boolean spaceSeparatedCache = null;

    List<String[]> parseAttributes(String attributeList, boolean parseAsTrackFormat) throws DocumentImportException {
        // An empty attribute column yields no pairs rather than a single empty pair.
        if("".equals(attributeList)) {
            return Collections.emptyList();
        }
        // A non-null result from checkCharacterData means at least one character is illegal in
        // XML; the loop below only builds a readable message for the exception.
        String complainAboutIllegalCharacters = Verifier.checkCharacterData(attributeList);
        if(complainAboutIllegalCharacters != null) {
            CharArrayReader reader = new CharArrayReader(attributeList.toCharArray());
            Set<String> illegalCharNames = new LinkedHashSet<String>();
            try {
                int ch;
                while((ch = reader.read()) != -1) {
                    char c = (char)ch;
                    if(!Verifier.isXMLCharacter(c)) {
                        // Control characters are reported by their Unicode name because printing
                        // them raw would be invisible in the message.
                        if(Character.isISOControl(ch)) {
                            illegalCharNames.add(Character.getName(ch));
                        } else {
                            illegalCharNames.add(Character.toString(c));
                        }
                    }
                }
            } catch (IOException e) {
                //ignore
            }
            String message = "Invalid chracters ";
            if(!illegalCharNames.isEmpty()) {
                message += "(" + StringUtilities.join(",", illegalCharNames) + ") ";
            }
            message += "in attribute list: \"" + attributeList + "\"";
            throw new DocumentImportException(message);
        }
        String trimmedAttributeList = attributeList.trim();

        if(parseAsTrackFormat) {
            return parseTrackAttributes(trimmedAttributeList);
        } else {
            // Track lines bypass detection entirely, so they never set or read the cache.
            return isSpaceSeparated(trimmedAttributeList) ? parseSpaceSeparated(trimmedAttributeList) : parseKeyValuePairs(trimmedAttributeList);
        }
    }

    /**
     * Wraps StringSplitter so its DocumentOperationException surfaces as the
     * DocumentImportException the importer expects.
     */
    private static String[] splitOnChar(String string, final char splitAt) throws DocumentImportException {
        try {
            return StringSplitter.split(string, new StringSplitter.Delimiter() {
                public boolean matches(char c) {
                    return splitAt == c;
                }

                public boolean isExhausted() {
                    return false;
                }
            }).toArray();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Splits on ';' first and then each piece on '=', so "ID=g1;Name=x" is parsed piece by piece
     * into "ID"/"g1" and "Name"/"x".
     */
    private List<String[]> parseKeyValuePairs(String attributeList) throws DocumentImportException {
        String[] keyValuePairs = splitOnChar(attributeList, ';');
        List<String[]> attributePairs = new ArrayList<String[]>();
        for (String pair : keyValuePairs) {
            attributePairs.add(splitOnChar(pair, '='));
        }
        return attributePairs;
    }

    private boolean isSpaceSeparated(String string) {
        Boolean result;
        // Only a non-null detection result is stored; a null one is treated as false for this call
        // and detection runs again on the next call.
        if(spaceSeparatedCache == null) {
            result = detectSpaceSeparated(string);

            if(result == null) {
                result = false;
            } else {
                spaceSeparatedCache = result;
            }
        } else {
            result = spaceSeparatedCache;
        }
        return result;
    }

    /**
     * Exposes the cached format decision, null if none has been stored yet.
     */
    Boolean getSpaceSeparatedCache() {
        return spaceSeparatedCache;
    }

    static Boolean detectSpaceSeparated(String string) {
        // Both tests must agree, so a line such as "a b;" that also has exactly one '=' in each
        // ';' piece is treated as key=value.
        return looksSpaceSeparated(string) && !looksSemicolonSeparated(string);
    }

    /**
     * Requires an even number of whitespace tokens alternating key, then value ending in ';'. For
     * example, gene_id "A"; transcript_id "B"; gives four tokens, keys without ';' and values with
     * it, so the result is true.
     */
    private static Boolean looksSpaceSeparated(String string) {
        List<String> keyValuePairs = Utils.split(Pattern.compile("\\s+"), string);
        if(keyValuePairs.isEmpty()) {
            return null;
        }
        if(keyValuePairs.size() % 2 != 0) {
            return false;
        }
        boolean onValue = false;
        for (String pair : keyValuePairs) {
            // With onValue false a key ending in ';' fails; with onValue true a value not ending
            // in ';' fails.
            if(pair.endsWith(";") == !onValue) { //xor
                return false;
            }
            onValue = !onValue;
        }
        return true;
    }

    private static Boolean looksSemicolonSeparated(String string) {
        List<String> keyValuePairs = Utils.split(Pattern.compile(";"), string);
        if(keyValuePairs.isEmpty()) {
            return null;
        }
        for (String pair : keyValuePairs) {
            // Empty pieces, such as the one after a trailing ';', are allowed; any other piece
            // needs exactly one '='.
            if(!pair.isEmpty() && CharSequenceUtilities.count('=', pair) != 1) {
                return false;
            }
        }
        return true;
    }

    private static List<String[]> parseSpaceSeparated(String string) {
        List<String> keyValuePairs = Utils.split(Pattern.compile("\\s+"), string);
        // An odd token count cannot be paired, so the line yields no attributes instead of an
        // error.
        if(keyValuePairs.size() % 2 != 0) {
            return Collections.emptyList();
        }
        List<String[]> attributePairs = new ArrayList<String[]>();

        for (int i = 0; i < keyValuePairs.size(); i += 2) {
            String value = keyValuePairs.get(i + 1);
            // Drops the last character of each value, the ';' checked by detection, so gene_id
            // "A"; becomes key gene_id and value "A" with its quotes kept.
            attributePairs.add(new String[]{keyValuePairs.get(i), value.substring(0, value.length() - 1)});
        }
        return attributePairs;
    }

    private static List<String[]> parseTrackAttributes(String attributeList) throws DocumentImportException {
        // A cheap substring check rejects lines that cannot hold a name before any splitting; the
        // exact key check follows below.
        if(!attributeList.contains(NAME_KEY)) {
            throw new DocumentImportException("The attribute list\"" + attributeList + "\" does not contains " + NAME_KEY);
        }
        boolean containsName = false;
        List<String> keyValuePairs = splitRespectingQuotes(Pattern.compile("\\s+"), attributeList);
        // The leading "track" keyword is not an attribute, so it is removed before pairs are
        // split.
        if(keyValuePairs.get(0).equals(TRACK_KEY)) {
            keyValuePairs.remove(0);
        }
        List<String[]> attributePairs = new ArrayList<String[]>();
        for (String pair : keyValuePairs) {
            attributePairs.add(splitOnChar(pair, '='));
            // Only a key exactly equal to "name" counts, so "username=x" passes the substring
            // check but fails here.
            containsName |= attributePairs.get(attributePairs.size() - 1)[0].equals(NAME_KEY);
        }
        if(!containsName) {
            throw new DocumentImportException("The attribute list\"" + attributeList + "\" does not contains " + NAME_KEY);
        }
        return attributePairs;
    }

    /**
     * Rejoins delimiter-split pieces that sit inside a quoted value. For name="My Track" x=1, the
     * piece name="My opens a double quote not closed at its end, so it and the following space go
     * into the buffer. Track" ends with that quote, so the joined text is unquoted to name=My
     * Track. x=1 is added after the loop.
     */
    public static List<String> splitRespectingQuotes(Pattern delimiter, String input) {
        List<String> result = new ArrayList<String>();
        Matcher matcher = delimiter.matcher(input);
        int substrStart = 0;
        StringBuilder buffer = new StringBuilder();
        String quotation = "";
        while (matcher.find()) {
            String substr = input.substring(substrStart, matcher.start());
            quotation = quoteCharFor(quotation, substr);
            // A piece continues the current value while a quote is open and the piece does not end
            // with that quote character.
            boolean cont = (!quotation.isEmpty() && substr.lastIndexOf(quotation) != substr.length() - 1);
            if(cont) {
                buffer.append(substr).append(input.substring(matcher.start(), matcher.end()));
            } else {
                result.add(unquoteValue(buffer.append(substr)));
                buffer = new StringBuilder();
            }

            substrStart = matcher.end();
        }
        // The text after the last delimiter, plus any unfinished quoted buffer, becomes the final
        // element.
        result.add(unquoteValue(buffer.append(input.substring(substrStart))));
        return result;
    }

    private static String unquoteValue(StringBuilder nameValuePair) {
        int equalsIndex = nameValuePair.indexOf("=");
        // Strips a quote right after the first '=' and a trailing quote, each checked on its own,
        // then turns escaped \" into a plain quote.
        if(equalsIndex > - 1 && equalsIndex < nameValuePair.length() - 1) {
            if(nameValuePair.charAt(equalsIndex + 1) == '\"' || nameValuePair.charAt(equalsIndex + 1) == '\'') {
                nameValuePair.deleteCharAt(equalsIndex + 1);
            }
            if(nameValuePair.charAt(nameValuePair.length() - 1) == '\"' || nameValuePair.charAt(nameValuePair.length() - 1) == '\'') {
                nameValuePair.deleteCharAt(nameValuePair.length() - 1);
            }
        }
        return nameValuePair.toString().replace("\\\"", "\"");
    }

    private static String quoteCharFor(String quotationCharacter, String substr) {
        int equalsIndex = substr.indexOf("=");
        // Only a piece with '=' followed by a character can open a quote; other pieces keep the
        // quote passed in, which is how continuation pieces stay inside the value.
        if(equalsIndex > -1 && equalsIndex < substr.length() - 1) {
            quotationCharacter = substr.charAt(equalsIndex + 1) == '\'' ? "\'" : substr.charAt(equalsIndex + 1) == '"' ? "\"" : "";
        }
        return quotationCharacter;
    }
}
