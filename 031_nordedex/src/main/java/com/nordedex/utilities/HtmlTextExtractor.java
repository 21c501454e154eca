/*
 * Converts HTML to plain text in one left-to-right pass, copying visible characters and skipping
 * each tag up to its closing '>'. Flags carried between characters decide what goes before the
 * next visible character: whitespace runs and closing tags collapse into one pending space, div
 * boundaries request a newline, and br and p tags add newlines at once. Content of style and
 * script is dropped, pre content is copied verbatim, and character entities are decoded.
 */
package com.nordedex.utilities;

/**
 * Extracts the plain text from an html document, adding paragraph spacing
 */
public class HtmlTextExtractor {

    /**
     * Parallel tables: the name at index l decodes to the char at index l. Matching is by prefix
     * in table order, so the first name that begins the text after '&' wins.
     */
    private static String[] entityNames = new String[] {"nbsp", "quot", "gt", "lt", "amp", "lt", };
    private static char[] entityChars = new char[] {' ', '"', '>', '<', '&', '<', };

    public static String extractText(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        StringBuilder out = new StringBuilder();
        boolean inStyle = false;
        boolean inScript = false;
        boolean inPre = false;
        // nextIsNewline and nextIsSpace are deferred separators written just before the next
        // output character, newline taking precedence; alreadyGot records that text has been
        // written since the last br or p, so div tags before any text add no newline.
        boolean nextIsNewline = false;
        boolean alreadyGot = false;
        boolean nextIsSpace = false;
        parsingLoop:
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // Inside pre everything is copied as is, including whitespace, other tags and
            // entities, until a closing pre tag, which falls to the tag branch below and clears
            // inPre.
            if(inPre && !(c == '<' && startsWithIgnoreCase(chars, i+1, "/pre>"))) {
                if(chars[i] == '<' && startsWithIgnoreCase(chars, i+1, "br>")) {
                    out.append('\n');
                    // Moves i onto the '>' of br>, and the loop increment steps past it.
                    i += 3;
                }
                else {
                    out.append(c);
                }
            }
            else if(c == '<') {
                // A closing tag such as </b> implies a word break, so text on either side does not
                // run together.
                if(i < length-1 && chars[i+1] == '/') {
                    nextIsSpace = true;
                }
                if(startsWithIgnoreCase(chars, i+1, "br>")) {
                    out.append('\n');
                    alreadyGot = false;
                }
                if(startsWithIgnoreCase(chars, i+1, "p>") || startsWithIgnoreCase(chars, i+1, "p ")) {
                    out.append('\n');
                    out.append('\n');
                    alreadyGot = false;
                }
                if(startsWithIgnoreCase(chars, i+1, "style>") || startsWithIgnoreCase(chars, i+1, "style ")) {
                    inStyle = true;
                }
                if(startsWithIgnoreCase(chars, i+1, "script>") || startsWithIgnoreCase(chars, i+1, "script ")) {
                    inScript = true;
                }
                if((startsWithIgnoreCase(chars, i+1, "div>") || startsWithIgnoreCase(chars, i+1, "div ")) && alreadyGot) {
                    nextIsNewline = true;
                }
                if(startsWithIgnoreCase(chars, i+1, "/div>") && alreadyGot) {
                    nextIsNewline = true;
                }
                if(startsWithIgnoreCase(chars, i+1, "/style>")) {
                    inStyle = false;
                }
                if(startsWithIgnoreCase(chars, i+1, "/script>")) {
                    inScript = false;
                }
                if(startsWithIgnoreCase(chars, i+1, "pre>") || startsWithIgnoreCase(chars, i+1, "pre ")) {
                    inPre = true;
                }
                if(startsWithIgnoreCase(chars, i+1, "/pre>")) {
                    inPre = false;
                }
                // Skips to the tag's '>'; if there is none, the rest of the input is dropped.
                int nextAngleBracket = indexOfChar(chars, i, '>');
                if(nextAngleBracket < 0) {
                    break parsingLoop;
                }
                else {
                    i = nextAngleBracket;
                }
            }
            else {
                if(c == '&') {
                    // Pending separators are flushed before the entity is written, so "a</b>&amp;"
                    // gives "a &".
                    if(nextIsNewline) {
                        out.append('\n');
                    }
                    else if(nextIsSpace && out.length() > 0) {
                        out.append(' ');
                    }
                    nextIsNewline = false;
                    nextIsSpace = false;
                    alreadyGot = true;
                    int nextSemiColon = indexOfChar(chars, i, ';');
                    // With no ';' anywhere after it, '&' is handled as an ordinary character by
                    // the code below.
                    if(nextSemiColon < 0) {
                        //just continue
                    }
                    else {
                        if(chars[i+1] != '#') {
                            int numberOfEntities = entityNames.length;
                            String entityName = new String(chars, i+1, nextSemiColon - i - 1);
                            boolean found = false;
                            for(int l=0;l<numberOfEntities;l++) {
                                if(startsWithIgnoreCase(chars, i + 1, entityNames[l])) {
                                    found = true;
                                    out.append(entityChars[l]);
                                    break;
                                }
                            }
                            // An unknown name is kept as its bare text without '&' and ';', so
                            // "&foo;" gives "foo".
                            if(!found) {
                                out.append(entityName);
                            }
                        }
                        else {
                            // Decimal digits only, and parseInt throws NumberFormatException on
                            // anything else. Codes above 255 become a space, except 8217, which
                            // becomes an apostrophe. "&#65;" gives 'A'.
                            String number = new String(chars, i + 2, nextSemiColon - i - 2);
                            int code = Integer.parseInt(number);
                            char theChar;
                            if(code > 255) {
                                if(code == 8217) {
                                    theChar = '\'';
                                }
                                else {
                                    theChar = ' ';
                                }
                            }
                            else {
                                theChar = (char)code;
                            }
                            out.append(theChar);
                        }
                        // Resumes just after the ';'.
                        i = nextSemiColon;
                        alreadyGot = true;
                        continue parsingLoop;
                    }
                }
                if(!inStyle && !inScript) {
                    // Carriage returns are dropped outright; other whitespace only marks a pending
                    // space, so "a \n  b" gives "a b", and leading whitespace adds nothing while
                    // out is empty.
                    if(c == '\r') {
                        continue parsingLoop;
                    }
                    else if(c == '\n' || c==' ' || c == '\t') {
                        nextIsSpace = true;
                        continue parsingLoop;
                    }
                    else {
                        if(nextIsNewline) {
                            out.append('\n');
                        }
                        else if(nextIsSpace && out.length() > 0) {
                            out.append(' ');
                        }
                        out.append(c);
                        nextIsNewline = false;
                        nextIsSpace = false;
                        alreadyGot = true;
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * Returns false when sub would run past the end of chars, so lookahead near the end never
     * indexes out of bounds.
     */
    private static boolean startsWithIgnoreCase(char[] chars, int i, String sub) {
        int l2 = sub.length();
        if(i + l2 > chars.length) {
            return false;
        }
        for(int x=0;x<l2;x++) {
            if(Character.toLowerCase(chars[i+x]) != Character.toLowerCase(sub.charAt(x))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan from start inclusive; -1 when toFind does not occur.
     */
    private static int indexOfChar(char[] chars, int start, char toFind) {
        for(int i=start;i<chars.length;i++) {
            if(chars[i] == toFind) {
                return i;
            }
        }
        return -1;
    }


}
