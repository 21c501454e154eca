/*
 * Cursor-style helper for hand-written parsers: the remaining input is kept in text, and the
 * reading methods cut off what they consume, so calls must follow the order of the format.
 * consume, expect, nextToken and readLine work at the front of the text, while skipPast and
 * onlyWhitespaceBefore search ahead. Progress is measured by how much of originalLength has been
 * cut away.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

/**
 * Helpfulness for text parsers.
 */
public class TextParserHelper {
    private String text;
    public final int originalLength;

    public TextParserHelper(String text) {
        this.text = text;
        originalLength = this.text.length();
    }

    private int skipWhitespace() {
        int i = 0;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        return i;
    }

    /**
     * @return a value between 0.0 and 1.0 representing the fraction parsed so far.
     */
    public double getProgress() {
        assert text.length() <= originalLength;
        // For example, 1000 original characters with 250 left gives 0.75; an empty input gives
        // 0.0/0, which is NaN.
        return ((double)(originalLength - text.length()))/originalLength;
    }

    public boolean consume(String match) {
        int i = skipWhitespace();
        if (text.startsWith(match, i)) {
            text = text.substring(i+match.length(), text.length());
            return true;
        }
        return false;
    }

    public void skipPast(String match) throws DocumentImportException {
        int i = text.indexOf(match);
        if (i < 0) throw new DocumentImportException("looking for "+match);
        text = text.substring(i + match.length(), text.length());
    }

    public void expect(String match) throws DocumentImportException {
        if (!consume(match)) {
            throw new DocumentImportException("expecting " + match);
        }
    }

    /**
     * Returns false when the token is absent, so loops driven by this method stop at the end of
     * the input.
     */
    public boolean onlyWhitespaceBefore(String token) {
        int i = text.indexOf(token);
        if (i < 0) return false;
        String before = text.substring(0, i);
        return before.matches("\\s*");
    }

    public String nextToken() {
        int i = skipWhitespace();
        if (i == text.length()) return null;
        int j = i+1;
        while (j < text.length() && !Character.isWhitespace(text.charAt(j))) j++;
        String substring = text.substring(i, j);
        text = text.substring(j, text.length());
        return substring;
    }

    public String readLine() {
        int i = text.indexOf('\n');
        // A CRLF ending is removed as one unit: cut returns the text before the '\r' and drops
        // both characters.
        if (i > 0 && text.charAt(i-1) == '\r') return cut(i-1, 1);
        return cut(i, 0);
    }

    private String cut(int index, int backOut) {
        // With no newline left, the rest of the text is returned as the last line and the helper
        // is left empty.
        if (index < 0) {
            String t = text;
            text = "";
            return t;
        }
        String substring = text.substring(0, index);
        text = text.substring(index+1+backOut, text.length());
        return substring;
    }

    public int readInt() {
        // nextToken returns null at the end of the input, which makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(nextToken());
    }
}
