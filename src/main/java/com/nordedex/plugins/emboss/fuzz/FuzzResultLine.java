/*
 * Splits one whitespace-separated result line from the motif search into tokens. It reads start,
 * end, strand, motif name and mismatch count from fixed token positions. The constructor rejects
 * lines with fewer than five tokens, and the numeric fields read a lone dot as zero.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Arrays;

class FuzzResultLine {
    private final String[] tokens;
    private final String line;

    FuzzResultLine(String line) throws DocumentOperationException {
        this.line = line;
        // Trimming first stops leading spaces from producing an empty first token.
        this.tokens = line.trim().split("\\s+");
        if (tokens.length < 5) {
            throw new DocumentOperationException("Should be at least 5 tokens on line: " + line);
        }
    }

    //tokens
    int getStart() throws DocumentOperationException {
        return parsePosition(getToken(tokens, 0));
    }

    int getEnd() throws DocumentOperationException {
        return parsePosition(getToken(tokens, 1));
    }

    boolean isReverse() throws DocumentOperationException {
        // A "-" in the third token marks the reverse strand; anything else counts as forward.
        return "-".equals(getToken(tokens, 2));
    }

    /**
     * With exactly five tokens the name is token 2. With more, it is the raw line text from token
     * 3 through the third-last token, so internal spacing is kept. Everything from the first colon
     * on is dropped, so "pat1:extra" gives "pat1".
     */
    String getMotif() {
        final String motifString;
        if (tokens.length == 5) {
            motifString = tokens[2];
        } else {
            int start = line.indexOf(tokens[3]);
            String lastToken = tokens[tokens.length - 3];
            int end = line.lastIndexOf(lastToken) + lastToken.length();
            motifString = line.substring(start, end);
        }
        int firstIndexOfColon = motifString.indexOf(":");
        return motifString.substring(0, firstIndexOfColon == -1 ? motifString.length() : firstIndexOfColon);
    }

    int getMismatches() throws DocumentOperationException {
        // The mismatch count sits in the second-last token, however long the line is.
        return parsePosition(getToken(tokens, tokens.length - 2));
    }

    //Util methods
    private static String getToken(String[] tokens, int index) throws DocumentOperationException {
        if (index >= tokens.length) {
            throw new DocumentOperationException("No token " + index + " on line: " + StringUtilities.join(" ", Arrays.asList(tokens)));
        }
        return tokens[index];
    }

    private static int parsePosition(String token) throws DocumentOperationException {
        // A lone dot reads as 0. Any other non-integer becomes a DocumentOperationException that
        // carries the parse message and cause.
        if (".".equals(token)) {
            return 0;
        }
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }
}
