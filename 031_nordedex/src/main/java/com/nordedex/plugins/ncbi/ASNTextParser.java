/*
 * Pulls the GenBank component records out of an ASN.1 text Seq-entry that describes a contig,
 * checking each one against a list of ContigInterval. A single cursor, position, only moves
 * forward through the text. peekChar skips whitespace, readToken takes whitespace-delimited words,
 * and skipTo, expect and skipBlock step over expected characters or bracketed blocks. parse drives
 * parseEntry, which skips every top-level property until "inst" and then walks the delta entries
 * in step with the intervals. Any mismatch yields null.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

public class ASNTextParser {
    public ASNTextParser(CharSequence text) {
        this.text = text;
        length = text.length();
        position = 0;
    }

    /**
     * Returns one URN per "loc" entry, in interval order, or null when the text does not match.
     * IllegalArgumentException from the helpers becomes null, and so does NumberFormatException
     * from a bad from/to number, since it is a subclass.
     */
    public List parse(List intervals) {
        try {
            return parseEntry(intervals);
        } catch(IllegalArgumentException e) {
            return null;
        }
    }

    private List parseEntry(List intervals) {
        final String s = "Seq-entry ::= seq";
        if(!s.equals(text.subSequence(0, s.length()))) {
            return null;
        }
        position = s.length();

        skipTo('{');
        while(position < length) {
            // Steps over the '{' or the character after the previous block. If that leaves
            // whitespace before a comma, the comma is skipped on the next pass of the loop.
            position++;
            if(peekChar() == ',') {
                continue;
            }

            final String property = readToken();
            if(property.length() == 0) {
                return null;
            }

            if(property.equals("inst")) {
                expect('{');
                // Reads words until a standalone "ext", so everything between the inst brace and
                // ext is ignored.
                while(true) {
                    final String k = readToken();
                    if(k.length() == 0) {
                        return null;
                    }
                    if(k.equals("ext")) {
                        break;
                    }
                }
                expectToken("delta");
                expect('{');
                int nucsSoFar = 0;
                final List recordCodes = new ArrayList();
                // Exactly one delta entry is read per interval, so entries beyond intervals.size()
                // are left unread.
                for(int i=0; i<intervals.size(); i++) {
                    final ContigInterval interval = (ContigInterval) intervals.get(i);
                    final String sType = readToken();
                    if(sType.equals("loc")) {
                        expectToken("int");
                        expect('{');

                        int from = -1;
                        int to = -1;
                        String id = null;
                        // Keys other than from, to and id are ignored one word at a time; the
                        // block ends only at a standalone "}" token.
                        while(true) {
                            final String k = readToken();
                            if(k.equals("}")) {
                                break;
                            } else if(k.equals("from")) {
                                from = Integer.parseInt(readToken());
                            } else if(k.equals("to")) {
                                to = Integer.parseInt(readToken());
                            } else if(k.equals("id")) {
                                expectToken("gi");
                                id = readToken();
                            }
                        }
                        if(from < 0 || to < 0 || id == null || id.length() == 0) {
                            return null;
                        }
                        // from and to are zero-based and inclusive, while interval.start is
                        // compared minus one. For example, after a first interval of 500 bases, a
                        // second with start 501 and length 300 needs from 0 and to 299, because
                        // 500+0 == 500 and 299-0+1 == 300.
                        if(interval.isGap() || nucsSoFar + from != interval.start-1 || to-from+1 != interval.getLength()) {
                            return null;
                        }
                        nucsSoFar += interval.getLength();

                        recordCodes.add(new URN("sequence", "genbank", id));
                    } else if(sType.equals("literal")) {
                        if(!interval.isGap()) {
                            return null;
                        }
                        nucsSoFar += interval.getLength();
                        // Gaps add no URN, but their length still advances nucsSoFar so later loc
                        // entries line up.
                        skipBlock('{', '}');
                    } else {
                        return null;
                    }
                    if(peekChar() == ',') {
                        position++;
                    }
                }
                return recordCodes;
            } else {
                skipBlock('{', '}');
            }
        }
        return null;
    }

    /**
     * Consumes the next non-space character. If it is open, the whole balanced block goes; if it
     * is a double quote, the quoted string goes; otherwise only that one character. Quotes inside
     * a block are skipped, so braces inside strings do not change depth, and running out of text
     * while depth > 0 throws.
     */
    private void skipBlock(char open, char close) {
        final char c = peekChar();
        position++;
        if(c == open) {
            int depth = 1;
            while(position < length) {
                if(depth <= 0) {
                    break;
                }
                final char d = text.charAt(position);
                position++;
                if(d == close) {
                    depth--;
                } else if(d == open) {
                    depth++;
                } else if(d == '\"') {
                    skipTo('\"');
                    position++;
                }
            }
            if(depth > 0) {
                throw new IllegalArgumentException("");
                
            }
        } else if(c == '\"') {
            skipTo('\"');
            position++;
        } else {
            peekChar();
        }
    }

    public void expect(char c) {
        peekChar();
        if(text.charAt(position) != c) {
            throw new IllegalArgumentException("");
        }
        position++;
    }

    public void expectToken(String s) {
        final String s0 = readToken();
        if(!s0.equals(s)) {
            throw new IllegalArgumentException("");
        }
    }

    /**
     * Leaves position on c rather than after it, and throws if c does not occur.
     */
    public void skipTo(char c) {
        while(position < length && text.charAt(position) != c) {
            position++;
        }
        if(position >= length) {
            throw new IllegalArgumentException("could not find "+c+" before end of file.");
        }
    }

    private char peekChar() {
        while(position < length && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        return text.charAt(position);
    }

    private void skipToken() {
        while(position < length && !Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    /**
     * Words end only at whitespace, so punctuation such as a trailing comma stays part of the
     * token.
     */
    private String readToken() {
        peekChar();
        if(position >= length) {
            return "";
        }
        final int startPosition = position;
        skipToken();
        return text.subSequence(startPosition, position).toString();
    }

    private final CharSequence text;
    private final int length;

    public int position;
}
