package com.nordedex.plugins.spreadsheetsequenceimporter;

/**
 * Thrown when a value's type isn't supported.
 */
class ValueTypeUnsupportedException extends Exception {
    /**
     * The message is used as given.
     */
    public ValueTypeUnsupportedException(String message) {
        super(message);
    }
}
