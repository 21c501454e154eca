package com.nordedex.utilities.parsing;

/**
 * Thrown when text cannot be parsed; the message says what was wrong with it.
 */
public class ParsingFailedException extends Exception {
    public ParsingFailedException(String message) {
        super(message);
    }
}
