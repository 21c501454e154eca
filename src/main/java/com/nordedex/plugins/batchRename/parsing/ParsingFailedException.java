package com.nordedex.plugins.batchRename.parsing;

/**
 * Thrown when the input cannot be parsed; carries the position in the input where it failed.
 */
public class ParsingFailedException extends Exception {
    private final int position;

    public ParsingFailedException(String message) {
        this(message, -1);
    }

    public ParsingFailedException(String message, int position) {
        super(message);
        this.position = position;
    }

    /**
     * @return the index in the input at which parsing failed, or -1 if not known
     */
    public int getPosition() {
        return position;
    }
}
