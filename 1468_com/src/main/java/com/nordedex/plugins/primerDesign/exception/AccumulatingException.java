/*
 * RuntimeException whose message is followed by the extra text collected through addInfo.
 */
package com.nordedex.plugins.primerDesign.exception;

/**
 * General class for exceptions that gather additional information to be appended to the message.
 */
public class AccumulatingException extends RuntimeException {
    private final StringBuilder information = new StringBuilder();

    public AccumulatingException() {
        super();
    }

    public AccumulatingException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        // A null primary message, as from either constructor here, becomes "null" in the joined
        // text.
        String primaryMessage = super.getMessage();
        String additionalInfo = information.toString();
        return primaryMessage + "\nAdditional info:\n" + additionalInfo;
    }

    /**
     * Appends with no separator, so callers supply their own line breaks; returns this so calls
     * can be chained.
     */
    public AccumulatingException addInfo(String line) {
        information.append(line);
        return this;
    }
}
