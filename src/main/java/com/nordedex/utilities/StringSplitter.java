package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string at the characters a {@link Delimiter} matches. Empty pieces are kept, so "a;;b;"
 * split at ';' gives "a", "", "b" and "".
 */
public class StringSplitter {
    private StringSplitter() {
    }

    /**
     * Decides where a string is split.
     */
    public interface Delimiter {
        /**
         * @return true to split at this character (the character itself is dropped)
         */
        boolean matches(char c);

        /**
         * @return true once no further splits are wanted: the rest of the string is then the last piece
         */
        boolean isExhausted();
    }

    /**
     * The pieces of a split string.
     */
    public static class Pieces {
        private final List<String> pieces;

        Pieces(List<String> pieces) {
            this.pieces = pieces;
        }

        public String[] toArray() {
            return pieces.toArray(new String[pieces.size()]);
        }
    }

    /**
     * Splits at every character the delimiter matches until it is exhausted.
     * @throws DocumentOperationException declared for callers that treat a split as part of an operation; this split itself does not fail
     */
    public static Pieces split(String string, Delimiter delimiter) throws DocumentOperationException {
        List<String> pieces = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < string.length() && !delimiter.isExhausted(); i++) {
            if (delimiter.matches(string.charAt(i))) {
                pieces.add(string.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(string.substring(start));
        return new Pieces(pieces);
    }
}
