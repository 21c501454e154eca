/*
 * Turns an HTML string into plain text. extract does it in one hand-written pass over the
 * characters: it drops tags, skips style and script content, decodes a small entity table and
 * numeric references, collapses whitespace, and turns br, p, div and pre into line breaks. Its
 * local flags carry state from one character to the next: foundWord and foundSpace decide whether
 * a separator is owed before the next visible character, and htmlNewline turns that separator into
 * a newline. oldExtract reaches the same goal through the Swing HTML parser, and main times both
 * on one large input.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class HtmlTextExtractor {
    public static String extract(String text) {
        char[] characters = text.toCharArray();
        int length = characters.length;
        StringBuilder result = new StringBuilder();
        // ignoring and ignoreBetweenScriptTags suppress plain characters between style tags and
        // between script tags; inPre switches to verbatim copying; the remaining flags track
        // pending separators.
        boolean ignoring = false;
        boolean ignoreBetweenScriptTags = false;
        boolean inPre = false;
        boolean htmlNewline = false;
        boolean foundWord = false;
        boolean foundSpace = false;

        for (int i = 0; i < length; i++) {
            char c = characters[i];

            // Inside pre, every character is copied as is, whitespace included, and tags other
            // than br are copied as literal text; only a closing pre tag ends the mode.
            if (inPre) {
                if (c == '<' && matchesAt(characters, i + 1, "/pre>")) {
                    // Advancing to the closing '>' lets the loop's increment step past the tag.
                    i += "/pre>".length();
                    inPre = false;
                    if(foundWord) {
                        result.append('\n').append('\n');
                    }
                    foundWord = false;
                } else {
                    foundWord = true;
                    if(characters[i] == '<' && matchesAt(characters, i + 1, "br>")) {
                        result.append('\n');
                        i += "br>".length();
                    }
                    else {
                        result.append(c);
                    }
                }
                continue;
            }
            // Tag names are matched case-insensitively right after '<', so "<BR>" and "<br>" both
            // count; each check needs the name followed by '>' or a space, so "p" never matches
            // "pre".
            if (c == '<') {
                if(matchesAt(characters, i + 1, "br>")) {
                    result.append('\n');
                    foundWord = false;
                }
                // An opening paragraph always adds a blank line, while a closing one adds it only
                // after text, so "<p>a</p>" yields "\n\na\n\n".
                if (matchesAt(characters, i + 1, "p>") || matchesAt(characters, i + 1, "p ")) {
                    result.append('\n');
                    result.append('\n');
                    foundWord = false;
                }
                if (matchesAt(characters, i + 1, "/p>")) {
                    if(foundWord) {
                        result.append('\n');
                        result.append('\n');
                    }
                    foundWord = false;
                }

                if (matchesAt(characters, i + 1, "style>") || matchesAt(characters, i + 1, "style ")) {
                    ignoring = true;
                }
                if (matchesAt(characters, i + 1, "script>") || matchesAt(characters, i + 1, "script ")) {
                    ignoreBetweenScriptTags = true;
                }
                // A div boundary after text defers one newline until the next visible character,
                // so empty or trailing divs add nothing.
                if (matchesAt(characters, i + 1, "div>") || matchesAt(characters, i + 1, "div ")) {
                    if (foundWord) {
                        htmlNewline = true;
                    }
                }
                if (matchesAt(characters, i + 1, "/div>")) {
                    if (foundWord) {
                        htmlNewline = true;
                    }
                }
                if (matchesAt(characters, i + 1, "/style>")) {
                    ignoring = false;
                }
                if (matchesAt(characters, i + 1, "/script>")) {
                    ignoreBetweenScriptTags = false;
                }
                if (matchesAt(characters, i + 1, "pre>") || matchesAt(characters, i + 1, "pre ")) {
                    inPre = true;
                    if (foundWord) {
                        result.append('\n').append('\n');
                    }
                    foundWord = false;
                }
                if (matchesAt(characters, i + 1, "/pre>")) {
                    inPre = false;
                    if (foundWord) {
                        result.append('\n').append('\n');
                    }
                    foundWord = false;
                }

                // Skips to the tag's closing '>'; if there is none, the scan stops and the text
                // after the unclosed '<' is not emitted.
                int endIndex = indexOfChar(characters, i, '>');
                if (endIndex < 0) {
                    break;
                }
                i = endIndex;
                continue;
            }
            // The separator owed before the entity is written first, just as for a visible
            // character.
            if (c == '&') {
                if (htmlNewline) {
                    result.append('\n');
                } else if (foundSpace && result.length() > 0) {
                    result.append(' ');
                }
                htmlNewline = false;
                foundSpace = false;
                foundWord = true;


                // Stopping at a space means "a & b;" is not read as an entity; that '&' falls
                // through and is copied as a plain character.
                int semicolonIndex = indexOfEitherChar(characters, i, ';', ' ');
                if (semicolonIndex < 0 || characters[semicolonIndex] != ';') {
                    //not an entity, so the '&' is treated as a normal character below
                } else {
                    char newChar = ' ';
                    boolean processed = false;
                    String characterCode;
                    if (characters[i + 1] != '#') {
                        // Named entity
                        characterCode = new String(characters, i + 1, semicolonIndex - i - 1);
                        // Entity names are compared as prefixes of the text after '&', and the
                        // first listed match wins; "&gt;" gives '>' and "&amp;" gives '&'.
                        for (int entityCount = 0; entityCount < entityNames.length; entityCount++) {
                            String entityName = entityNames[entityCount];
                            if (matchesAt(characters, i + 1, entityName)) {
                                newChar = entityChars[entityCount];
                                processed = true;
                                break;
                            }
                        }
                        // An unknown name is kept without its '&' and ';', so "&copy;" becomes
                        // "copy".
                        if (!processed) {
                            result.append(characterCode);
                        } else {
                            result.append(newChar);
                        }
                    }
                    else {
                        characterCode = new String(characters, i + 2, semicolonIndex - i - 2);
                        if(characterCode.toLowerCase().startsWith("x")) {
                            // A leading 0 turns "x27" into "027"... more precisely "0x27", which
                            // Integer.decode reads as hexadecimal, e.g. "&#x41;" gives 'A'.
                            characterCode = 0 + characterCode;
                        }

                        try {
                            int code = Integer.decode(characterCode);
                            // Codes up to 0xFF are cast directly, "&#65;" giving 'A'; larger ones
                            // become a space, except 0x2019, which becomes a plain apostrophe.
                            if(code > 0xFF) {
                                if(code == 0x2019) {
                                    newChar = '\'';
                                }
                                else {
                                    newChar = ' ';
                                }
                            }
                            else {
                                newChar = (char) code;
                            }
                            result.append(newChar);
                        } catch (NumberFormatException e) {
                            // A malformed number is reported, and the entity adds nothing to the
                            // output.
                            e.printStackTrace();
                        }

                    }
                    //append character
                    i = semicolonIndex;
                    foundWord = true;
                    continue;
                }
            }
            //normal character
            if (!ignoring) {
                if (!ignoreBetweenScriptTags) {
                    // Carriage returns are dropped outright; other whitespace only marks that one
                    // space is owed, so "a \n\t b" yields "a b", and leading whitespace yields
                    // nothing because result is still empty.
                    if(c != '\r') {
                        if(c == '\n' || c == ' ' || c == '\t') {
                            foundSpace = true;
                        }
                        else {
                            if(htmlNewline) {
                                result.append('\n');
                                htmlNewline = false;
                            }
                            else if(foundSpace && result.length() > 0) {
                                result.append(' ');
                            }
                            result.append(c);
                            foundSpace = false;
                            foundWord = true;
                        }
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * HTMLEditorKit.getParser is protected, so this subclass widens it to public for oldExtract.
     */
    static class ParserGetter extends HTMLEditorKit {

        /**
         * Exposes the default parser.
         */
        public HTMLEditorKit.Parser getParser() {
            return super.getParser();
        }
    }

    public static String oldExtract(String text) {
        HTMLEditorKit.Parser parser = new ParserGetter().getParser();
        Reader reader = new StringReader(text);
        final ParseException[] failureResponse = {null};
        final StringBuilder results = new StringBuilder();
        // The callback writes into results: text inside style tags is skipped by means of a depth
        // counter, and every start or end tag owes one space before the next text, which is
        // dropped if nothing has been written yet.
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            int styleDepth = 0;
            boolean pendingSpace = false;
            public void handleText(char[] data, int pos) {
                if(styleDepth > 0)
                    return;
                if(results.length() > 0 && pendingSpace) {
                    results.append(" ");
                    pendingSpace = false;
                }
                results.append(data);
            }

            @Override
            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if(t.toString().equalsIgnoreCase("style"))
                    styleDepth++;
                pendingSpace = true;
                super.handleStartTag(t, a, pos);
            }

            @Override
            public void handleEndTag(HTML.Tag t, int pos) {
                super.handleEndTag(t, pos);
                pendingSpace = true;
                if(t.toString().equalsIgnoreCase("style"))
                    styleDepth--;
            }

            public void handleError(String message, int pos) {
            }
        };
        try {
            // true tells the parser to ignore any charset declared in the markup, since the input
            // is already a String.
            parser.parse(reader, callback, true);
        } catch (IOException e) {
            // A read failure yields an empty string rather than partial text.
            return "";
        }

        if(failureResponse[0] != null) {
            return "";
        }

        return results.toString();
    }

    /**
     * entityNames and entityChars are parallel arrays: the character at each index replaces the
     * name at the same index.
     */
    private static String[] entityNames = new String[]{
        "nbsp",
        "quot",
        "gt",
        "lt",
        "amp",
        "lt",
    };

    private static char[] entityChars = new char[]{
        ' ',
        '\"',
        '>',
        '<',
        '&',
        '<',
    };

    /**
     * Compares matchString with data from position, case-insensitively; a match that would run
     * past the end returns false, which keeps extract's i + 1 lookahead probes inside the array.
     */
    private static boolean matchesAt(char[] data, int position, String matchString) {
        int length = matchString.length();
        if ((position + length) > data.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (Character.toLowerCase(data[position + i]) != Character.toLowerCase(matchString.charAt(i))){
                return false;
            }
        }
        return true;
    }

    private static int indexOfChar(char[] data, int startPos, char lookingFor) {
        for(int i = startPos; i < data.length; i++) {
            if(data[i] == lookingFor)
                return i;
        }
        return -1;
    }

    private static int indexOfEitherChar(char[] data, int startPos, char lookingFor1, char lookingFor2) {
        for(int i = startPos; i < data.length; i++) {
            if(data[i] == lookingFor1 || data[i] == lookingFor2)
                return i;
        }
        return -1;
    }

    /**
     * Benchmark that builds a pre block of 100000 numbered lines, then logs the input length and
     * each extractor's running time and output length.
     */
    public static void main(String[] args) {
        StringBuilder test = new StringBuilder();
        test.append("<html><pre>\n");
        for(int i=0; i<100000;i++) {
            test.append("test " + i + "\n");
        }
        test.append("</pre></html>\n");
        final String testString = test.toString();
        Logs.temp("text =" + testString.length());
        long timeBefore = System.currentTimeMillis();
        String text = extract(testString);
        long timeAfter = System.currentTimeMillis();
        Logs.temp("new extract took " + (timeAfter - timeBefore));
        Logs.temp("result =" + text.length());
        timeBefore = System.currentTimeMillis();
        String oldText = oldExtract(testString);
        timeAfter = System.currentTimeMillis();
        Logs.temp("old extract took " + (timeAfter - timeBefore));
        Logs.temp("result =" + oldText.length());
    }
}
