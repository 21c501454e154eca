/*
 * Scans ASN.1 Seq-entry text with a single cursor, position, which every helper moves forward, and
 * collects the gi ids of the pieces in a delta extension. getGids drives parseGids, which skips
 * sections until inst, then finds ext and delta. It then reads one loc or literal item per entry
 * of the supplied contig history and checks each item against that entry. Any mismatch makes
 * parseGids return null, which getGids turns into an IllegalStateException, as it does with the
 * IllegalArgumentException the helpers throw.
 */
package com.nordedex.plugins.ncbi;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the gids of the contigs from an ASN.1 Seq-entry text.
 */
class AsnGidParser {
    private final CharSequence text;
    private final int length;
    int position;

    AsnGidParser(CharSequence text) {
        this.text = text;
        this.length = text.length();
        this.position = 0;
    }

    /**
     * NumberFormatException from a non-numeric from or to value is also an
     * IllegalArgumentException, so it too surfaces as an IllegalStateException.
     */
    public List<String> getGids(List<ContigLengthParser> history) throws IllegalStateException {
        try {
            List<String> gids = parseGids(history);
            if (gids == null) {
                throw new IllegalStateException("No gids in: " + text);
            }
            return gids;
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private List<String> parseGids(List<ContigLengthParser> contigLengthHistory) {
        String start = "Seq-entry ::= seq";

        // Text that does not begin exactly with this header yields null, and so an
        // IllegalStateException in getGids.
        if (!start.equals(text.subSequence(0, start.length()))) {
            return null;
        }
        position = start.length();
        skipTo('{');

        // The increment steps over the opening '{' on the first pass and over the character after
        // a skipped block on later passes. A comma found at that point is consumed by the next
        // pass.
        while (position < length) {
            position++;
            if (peekChar() == ',') {
                continue;
            }

            String sectionName = nextToken();
            if (sectionName.length() == 0) {
                return null;
            }

            if (sectionName.equals("inst")) {
                //ASN.1 sequence that we are interested in. Advance into the section so we can deal with it.
                expectChar('{');

                //we have already consumed "inst {" so now we can parse contigs/literal.

                //find the next bit
                do {
                    // Tokens are whitespace-delimited, so ext must stand alone to match. Running
                    // out of text returns null.
                    sectionName = nextToken();
                    if (sectionName.length() == 0) {
                        return null;
                    }
                } while (!sectionName.equals("ext"));
                expectToken("delta");
                expectChar('{');
                int contigLength = 0;
                List<String> gids = new ArrayList<String>();
                // Exactly one item is read per history entry, in order, and any further items in
                // the text are left unread.
                for (ContigLengthParser contigLengthEntry : contigLengthHistory) {
                    String itemName = nextToken();
                    if (itemName.equals("loc")) {
                        expectToken("int");
                        expectChar('{');
                        int from = -1, to = -1;
                        String id = null;
                        do {
                            String token = nextToken();
                            // The closing brace must be its own token; a brace glued to a number
                            // would be passed to parseInt.
                            if (token.equals("}")) {
                                if (from < 0 || to < 0 || id == null || id.length() == 0) {
                                    return null;
                                }
                                // A loc must match a non-literal entry whose start is one past the
                                // covered length plus from, and whose length is to - from + 1. For
                                // example, with 100 residues already covered, an entry starting at
                                // 101 with length 50 needs from 0 and to 49.
                                if (!(!contigLengthEntry.isLiteral() && contigLength + from == contigLengthEntry.start - 1
                                        && to - from + 1 == contigLengthEntry.getLength())) {
                                    return null;
                                }
                                contigLength += contigLengthEntry.getLength();
                                gids.add(id);
                                break;
                            } else if (token.equals("from")) {
                                from = Integer.parseInt(nextToken());
                            } else if (token.equals("to")) {
                                to = Integer.parseInt(nextToken());
                            } else if (token.equals("id")) {
                                expectToken("gi");
                                id = nextToken();
                            }
                        } while (true);
                    } else if (itemName.equals("literal")) {
                        // A literal adds its entry's length so that later loc offsets stay
                        // aligned, and its body is skipped unread.
                        if (!contigLengthEntry.isLiteral()) {
                            return null;
                        }
                        contigLength += contigLengthEntry.getLength();
                        skipDelimited('{', '}');
                    } else {
                        return null;
                    }
                    if (peekChar() == ',') {
                        position++;
                    }
                }
                return gids;
            } else {
                //another section that we don't care about.
                skipDelimited('{', '}');
            }
        }
        return null;
    }

    /**
     * Consumes the next non-blank character. If it opens a block, skips to the matching close,
     * counting nesting and skipping quoted strings so that delimiters inside them do not count. A
     * quote skips one string, and anything else consumes just that character. An unclosed block
     * throws IllegalArgumentException.
     */
    private void skipDelimited(char delimit1, char delimit2) {
        char c = peekChar();
        position++;
        if (c == delimit1) {
            int level = 1;
            //we're in a block so count the levels of block.
            while (position < length && level > 0) {
                c = text.charAt(position);
                position++;
                if (c == delimit2) {
                    level--;
                } else if (c == delimit1) {
                    level++;
                } else if (c == '"') {
                    skipTo('"');
                    position++;
                }
            }
            if (level > 0) {
                throw new IllegalArgumentException("");
            }
        } else if (c == '"') {
            skipTo('"');
            position++;
        } else {
            peekChar();
        }
    }

    /**
     * @param c the character to test
     * @throws IllegalArgumentException if the next character in text does not match c.
     */
    void expectChar(char c) {
        peekChar(); 
        if (text.charAt(position) != c) {
            throw new IllegalArgumentException("");
        }
        position++;
    }

    void expectToken(String token) {
        if (!nextToken().equals(token)) {
            throw new IllegalArgumentException("");
        }
    }

    /**
     * Leaves position on c rather than after it, and callers add one themselves.
     */
    void skipTo(char c) {
        while (position < length && text.charAt(position) != c) {
            position++;
        }
        if (position >= length) {
            throw new IllegalArgumentException("could not find " + c + " before end of file.");
        }
    }

    /**
     * Skips whitespace and returns the next character without consuming it.
     */
    private char peekChar() {
        while (position < length && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        return text.charAt(position);
    }

    private void skipToken() {
        while (position < length && !Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    /**
     * Returns the next run of non-whitespace characters, or an empty string at the end of the
     * text, which callers treat as failure.
     */
    private String nextToken() {
        peekChar();
        if (position >= length) {
            return "";
        }
        int start = position;
        skipToken();
        return text.subSequence(start, position).toString();
    }
}
