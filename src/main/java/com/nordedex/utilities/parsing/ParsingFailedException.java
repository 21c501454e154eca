package com.nordedex.utilities.parsing;

/**
 * Thrown when text cannot be parsed; the message says what was wrong with it.
 */
public class ParsingFailedException extends Exception {
    private int position = -1;

    public ParsingFailedException(String message) {
        super(message);
    }

    /**
     * @param position the index in the text at which parsing failed
     */
    public ParsingFailedException(String message, int position) {
        super(message);
        this.position = position;
    }

    /**
     * @return the index in the text at which parsing failed, or -1 if not known
     */
    public int getPosition() {
        return position;
    }
}
