package com.nordedex.plugins.spreadsheetsequenceimporter;

/**
 * An error importing one spreadsheet row that records the offending value and its column index so
 * the failure can be shown to the user.
 */
public class RowImportException extends Exception {

    private final String value;
    private final int column;

    /**
     * Constructor using a custom message.
     *
     * @param message A custom message for the exception
     * @param value   The value being parsed that caused the exception
     * @param column  The column index
     */
    RowImportException(String message, String value, int column) {
        super(message);
        this.value = value;
        this.column = column;
    }

    /**
     * Constructor that passes on an exception.
     *
     * @param cause  The cause of the exception
     * @param value  The value being parsed that caused the exception
     * @param column The column index
     */
    RowImportException(Throwable cause, String value, int column) {
        super(cause);
        this.value = value;
        this.column = column;
    }

    /**
     * The cell text that caused the failure.
     */
    public String getValue() {
        return value;
    }

    public int getColumn() {
        return column;
    }
}
