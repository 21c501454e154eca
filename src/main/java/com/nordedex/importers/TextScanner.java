package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

/**
 * Consumes a String from the front; each call shortens "remaining", so the position is only ever
 * moved forward.
 */
class TextScanner {
    private String remaining;
    protected final int originalLength;

    TextScanner(String input) {
        remaining = input;
        this.originalLength = remaining.length();
    }

    /**
     * Returns how many leading whitespace chars there are without removing them.
     */
    private int skipWhitespace() {
        int i = 0;
        while(i < remaining.length()) {
            char next = remaining.charAt(i);
            if(!Character.isWhitespace(next)) {
                break;
            }
            i++;
        }
        return i;
    }


    /**
     * @return A rough estimate of the progress through the file.  The estimate is based on how much of the file has been parsed,
     * not the number of alignments written, so this measure will be inaccurate if the file alignment
     * lengths vary greatly.  The value returned is an element of the interval [0,1].
     */
    public double getProgress() {
        assert remaining.length() <= originalLength;
        // Empty input gives 0/0, which is NaN, not a value in [0,1].
        return (double)(originalLength - remaining.length())/(double)originalLength;
    }


    /**
     * Consume input if the given string occurs at the start (after skipping whitespace).
     * @param s string to consume.
     * @return true if {@code s} was found and consumed.
     */
    protected boolean consume(String s) {
        int s1 = skipWhitespace();
        if(remaining.startsWith(s, s1)) {
            // Whitespace before s is removed only when s matches; on failure nothing is consumed.
            remaining = remaining.substring(s1 + s.length(), remaining.length());
            return true;
        }
        return false;
    }
    protected void skipPast(String s) throws DocumentImportException {
        // Searches from the current position with no whitespace rule, so any text before s is
        // dropped.
        int ix = remaining.indexOf(s);
        if(ix < 0) {
            throw new DocumentImportException("looking for " + s);
        }
        remaining = remaining.substring(ix + s.length(), remaining.length());
    }

    protected void expect(String s) throws DocumentImportException {
        if(!consume(s)) {
            throw new DocumentImportException("expecting " + s);
        }
    }
    /**
     * True only if s occurs and just whitespace comes before it; nothing is consumed. Used to look
     * ahead for delimiters.
     */
    protected boolean onlyWhitespaceBefore(String s) {
        int ix = remaining.indexOf(s);
        if(ix < 0) {
            return false;
        }
        String maybeWhitespace = remaining.substring(0, ix);
        return maybeWhitespace.matches("\\s*");
    }


    /**
     * Returns null at end of input; whitespace after the token is left in place.
     */
    protected String nextToken() {
        int ix = skipWhitespace();
        if(ix == remaining.length()) {
            return null;
        }
        int ix2 = ix + 1;
        while(true) {
            if(ix2 >= remaining.length()) {
                break;
            }
            char next = remaining.charAt(ix2);
            if(Character.isWhitespace(next)) {
                break;
            }
            ix2++;
        }
        String rval = remaining.substring(ix, ix2);
        remaining = remaining.substring(ix2, remaining.length());
        return rval;
    }

    /**
     * parses all the characters from the current position up to but not including the line termination characters (\n or \r\n). 
     * @return the characters up to but not including the next newline character sequence (\n or \r\n) and removes that, 
     * or all the remaining input if there are no more newlines.
     */
    protected String nextLine() {
        int indexLastOfNewLineGroup = remaining.indexOf('\n');
        // For "ab\r\ncd" the index is 3; the char before it is '\r', so "ab" is returned and both
        // chars dropped. A '\n' at index 0 returns "" without checking for '\r'.
        if(indexLastOfNewLineGroup > 0 && remaining.charAt(indexLastOfNewLineGroup - 1) == '\r') {
            return takeUntil(indexLastOfNewLineGroup - 1, 1);
        } else {
            return takeUntil(indexLastOfNewLineGroup, 0);
        }
    }

    /**
     * A negative endIndex means no newline: all the rest is returned and the input becomes empty.
     * Otherwise 1 + offset chars of line ending are skipped.
     */
    private String takeUntil(int endIndex, int offset) {
        if(endIndex < 0) {
            String rval = remaining;
            remaining = "";
            return rval;
        }
        String rval = remaining.substring(0, endIndex);
        remaining = remaining.substring(endIndex + 1 + offset, remaining.length());
        return rval;
    }

    //parses the next token as an int.
    protected int nextInt() {
        // At end of input nextToken gives null and parseInt throws NumberFormatException, which is
        // unchecked.
        return Integer.parseInt(nextToken());
    }
}
