/*
 * Carries a value that could not be parsed; the short constructor builds the message, so parsing
 * "x" as "a number" gives: The value "x" could not be parsed as a number.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

class ImportParseException extends Exception {
    final String valueNotParsed;

    public ImportParseException(String whatWasBeingParsed, String valueNotParsed, Throwable cause) {
        this("The value \"" + valueNotParsed + "\" could not be parsed as " + whatWasBeingParsed + ".", whatWasBeingParsed, valueNotParsed, cause);
    }

    public ImportParseException(String message, String whatWasBeingParsed, String valueNotParsed, Throwable cause) {
        super(message, cause);
        this.valueNotParsed = valueNotParsed;
    }
}
