/*
 * Checked exception for input data that cannot be parsed; RecordReader's readNext, next and
 * initialize declare it.
 */
package com.nordedex.plugins.nextGenSequencing.exception;

public class IllegalDataException extends Exception {
    /**
     * With no arguments, both the message and the cause stay null.
     */
    public IllegalDataException() { }
    public IllegalDataException(String message) { super(message); }
    public IllegalDataException(String message, Throwable cause) { super(message, cause); }
    public IllegalDataException(Throwable cause) { super(cause); }
}
