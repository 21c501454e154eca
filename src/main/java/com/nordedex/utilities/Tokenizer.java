package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Splits a string into whitespace-separated tokens, read from the start forward.
 */
public class Tokenizer {
    private final String text;
    private int position;

    private Tokenizer(String text) {
        this.text = text;
        this.position = 0;
    }

    /**
     * @return a tokenizer reading the text from its start
     */
    public static Tokenizer forward(String text) {
        return new Tokenizer(text);
    }

    /**
     * @return the next token, or null when none is left
     */
    public String nextToken() {
        try {
            return nextToken(false);
        } catch (DocumentOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param required true to throw when no token is left
     * @return the next token, or null when none is left and it is not required
     * @throws DocumentOperationException if a required token is missing
     */
    public String nextToken(boolean required) throws DocumentOperationException {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        if (position >= text.length()) {
            if (required) {
                throw new DocumentOperationException("Expected another token in: " + text);
            }
            return null;
        }
        int start = position;
        while (position < text.length() && !Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        return text.substring(start, position);
    }
}
