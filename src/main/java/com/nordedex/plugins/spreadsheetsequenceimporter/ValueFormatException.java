package com.nordedex.plugins.spreadsheetsequenceimporter;

/**
 * Thrown when a value string is not in a valid format.
 */
class ValueFormatException extends Exception {
    public ValueFormatException() {

    }

    /**
     * Quotes the offending value in the message.
     */
    public ValueFormatException(String valueString) {
        super("\"" + valueString + "\" is not a valid value format!");
    }
}
