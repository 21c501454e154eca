/*
 * Pulls the gi numbers out of a textual Seq-entry by walking one shared character cursor over the
 * text. parseGids is the entry point, and collectGids does the scanning. The helpers skip
 * whitespace, read whitespace-delimited tokens, check for expected characters or tokens, and skip
 * nested brace blocks or quoted strings. Any mismatch between the delta entries and the given
 * contig list stops the scan.
 */
package com.nordedex.plugins.ncbi.contig;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the gi numbers of the located intervals from a textual Seq-entry.
 */
class SeqEntryGidParser {

    private final CharSequence text;
    private final int length;
    /**
     * Index of the next unread character. Every helper reads and advances it, so the order of
     * calls decides what each one sees.
     */
    int position;

    SeqEntryGidParser(CharSequence text) {
        this.text = text;
        this.length = text.length();
        position = 0;
    }
    /**
     * Turns every IllegalArgumentException into an IllegalStateException, including
     * NumberFormatException from a bad from/to value. A null result from collectGids also becomes
     * an IllegalStateException. Callers therefore never get null.
     */
    public List<String> parseGids(List<ContigInterval> contigs) throws IllegalStateException {
        List<String> result;
        try {
            result = collectGids(contigs);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }

        if (result == null) {
            throw new IllegalStateException("No gids in: " + text);
        }
        return result;
    }

    /**
     * Returns null when the text does not have the expected shape. Returns the gi list once each
     * contig has been matched against one delta entry.
     */
    private List<String> collectGids(List<ContigInterval> contigs) {
        String head = "Seq-entry ::= seq";
        if (!head.equals(text.subSequence(0, head.length()))) {
            return null;
        }
        // Starts after the fixed header and moves to the first opening brace. The loop's increment
        // then steps past it.
        position = head.length();
        skipUntil('{');
        while (position < length) {
            // Steps past the '{' or ',' that ended the previous member before the next token is
            // read.
            position++;
            if (peekChar() == ',') {
                continue;

            }
            String nextToken = nextToken();
            if (nextToken.length() == 0) {
                return null;
            }

            if (nextToken.equals("inst")) {

                expectChar('{');
                // Skips any tokens between "inst {" and "ext". Reaching the end of the text first
                // gives an empty token and returns null.
                for(String t = nextToken(); !t.equals("ext"); t = nextToken()) {
                    if (t.length() == 0) {
                        return null;
                    }
                }
                expectToken("delta");
                expectChar('{');

                // Running length of the contigs already matched. It is used to check where the
                // next located interval begins.
                int cummulativePos = 0;
                List<String> gis = new ArrayList<String>();
                for (ContigInterval contig : contigs) {
                    String attr = nextToken();
                    if (attr.equals("loc")) {
                        expectToken("int");
                        expectChar('{');
                        int from = -1;
                        int to = -1;
                        String gi = null;
                        for (String farg = nextToken(); !farg.equals("}"); farg = nextToken()) {
                            if (farg.equals("from")) {
                                from = Integer.parseInt(nextToken());
                            } else if (farg.equals("to")) {
                                to = Integer.parseInt(nextToken());
                            } else if (farg.equals("id")) {
                                expectToken("gi");
                                gi = nextToken();
                            }
                        }
                        // the located interval must match the contig's position and length
                        if (from < 0 || to < 0 || gi == null || gi.length() == 0) {
                            return null;
                        } else if (contig.isGap()) {
                            return null;
                        } else if (cummulativePos + from != contig.startPosition - 1 || (to - from + 1) != contig.getLength()) {
                            return null;
                        } else {
                            cummulativePos += contig.getLength();
                            gis.add(gi);
                        }

                    } else if (attr.equals("literal")){
                        // A literal must line up with a gap contig. Its length counts toward the
                        // position, but its block is skipped without collecting a gi.
                        if(contig.isGap()) {
                            cummulativePos += contig.getLength();
                            skipBlock('{', '}');
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }

                    // Consumes the optional separator, so the next nextToken starts at the
                    // following entry.
                    if (peekChar() == ',') {
                        position++;
                    }
                }
                return gis;
            } else {
                // Skips the value of any Seq-entry member other than inst, so the loop resumes at
                // the next member.
                skipBlock('{', '}');
            }
        }
        return null;
    }

    /**
     * Consumes one brace-balanced block and ignores braces inside quoted strings. An unclosed
     * block throws. A quoted value is skipped through its closing quote. In any other case only
     * one character is consumed.
     */
    private void skipBlock(char blockStart, char blockEnd) {
        char blockToken = peekChar();
        position++;
        if (blockToken == blockStart) {
            int seqSkip = 1;
            while (position < length && seqSkip > 0) {
                char ch = text.charAt(position);
                position++;
                if (ch == blockEnd) {
                    seqSkip--;
                } else if (ch == blockStart) {
                    seqSkip++;
                } else if (ch == '"') {
                    skipUntil('"');
                    position++;
                }
            }

            if (seqSkip > 0) {
                throw new IllegalArgumentException("");
            }
        } else if (blockToken == '"') {
            skipUntil('"');
            position++;
        } else {
            peekChar();
        }
    }

    void expectChar(char expected) {
        peekChar();
        if (text.charAt(position) == expected) {
            position++;
        } else {
            throw new IllegalArgumentException("");
        }
    }

    void expectToken(String token) {
        String next = nextToken();
        if (!next.equals(token)) {
            throw new IllegalArgumentException("");
        }
    }

    /**
     * Stops with position on the character c itself, not after it. Throws if c does not occur
     * before the end.
     */
    void skipUntil(char c) {
        char ch;
        for (; position < length; position++) {
            ch = text.charAt(position);
            if (ch == c) {
                break;
            }
        }
        if (position >= length) {
            throw new IllegalArgumentException("could not find "+c+" before end of file.");
        }

    }

    /**
     * Advances past whitespace and returns the character there without consuming it.
     */
    private char peekChar() {
        char ch;
        for (; position < length; position++) {
            ch = text.charAt(position);
            if (!Character.isWhitespace(ch)) {
                break;
            }
        }
        return text.charAt(position);
    }

    /**
     * Stops at the next whitespace. Punctuation joined to a word therefore stays inside the same
     * token.
     */
    private void skipToken() {
        char ch;
        for (; position < length; position++) {
            ch = text.charAt(position);
            if (Character.isWhitespace(ch)) {
                break;
            }
        }
    }

    /**
     * Returns an empty string at the end of the text. The parsing loops treat that as the signal
     * to stop.
     */
    private String nextToken() {
        peekChar();

        if (position >= length) {
            return "";
        } else {
            int start = position;
            skipToken();
            return text.subSequence(start, position).toString();
        }
    }

}
