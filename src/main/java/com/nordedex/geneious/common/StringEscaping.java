package com.nordedex.geneious.common;

import java.util.Collection;

/**
 * Escapes special characters in a string by putting an escape character in front of them, so that a parser
 * that stops at terminators can read the string back.
 */
public final class StringEscaping {
    private final char escapeChar;
    private final Collection<Character> specialCharacters;
    private final Collection<Character> terminators;

    /**
     * @param escapeChar        the character put in front of each special character; it is escaped itself too
     * @param specialCharacters characters to escape
     * @param terminators       characters that end the string when it is read back, which are escaped too
     */
    public StringEscaping(char escapeChar, Collection<Character> specialCharacters, Collection<Character> terminators) {
        this.escapeChar = escapeChar;
        this.specialCharacters = specialCharacters;
        this.terminators = terminators;
    }

    /**
     * @return the text with the escape character in front of every escape character, special character and terminator
     */
    public String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == escapeChar || specialCharacters.contains(c) || terminators.contains(c)) {
                escaped.append(escapeChar);
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
