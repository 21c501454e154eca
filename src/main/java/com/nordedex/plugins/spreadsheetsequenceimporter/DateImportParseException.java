/*
 * Reports a string that did not parse as a date in the given format, fixing the parsed-as label to
 * "a Date" and pointing the user at the named menu.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

class DateImportParseException extends ImportParseException {
    private final String dateFormat;

    public DateImportParseException(String dateBeingParsed, String dateFormat, String nameOfMenu, Throwable cause) {
        super("The value \"" + dateBeingParsed + "\" was not a date in the format \"" + dateFormat + "\". Please choose " +
                "an appropriate type from the " + nameOfMenu + " menu.", "a Date", dateBeingParsed, cause);
        this.dateFormat = dateFormat;
    }
}
