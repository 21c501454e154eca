/*
 * An unchecked wrapper for IllegalDataException, whose getCause casts the cause back to that type.
 * The no-argument and message-only constructors leave the cause unset, so getCause then returns
 * null.
 */
package com.nordedex.plugins.nextGenSequencing.exception;

public class RuntimeIllegalDataException extends RuntimeException {
    public RuntimeIllegalDataException() {
    }

    public RuntimeIllegalDataException(String message) {
        super(message);
    }

    public RuntimeIllegalDataException(String message, IllegalDataException cause) {
        super(message, cause);
    }

    public RuntimeIllegalDataException(IllegalDataException cause) {
        super(cause);
    }

    @Override
    public IllegalDataException getCause() {
        return (IllegalDataException)super.getCause();
    }
}
