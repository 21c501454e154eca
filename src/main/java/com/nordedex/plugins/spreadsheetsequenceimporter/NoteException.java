package com.nordedex.plugins.spreadsheetsequenceimporter;

/**
 * A row import failure for one note value, carrying that value and its column.
 */
class NoteException extends RowImportException {
    /**
     * Constructor using a custom message.
     *
     * @param message       A custom message for the exception
     * @param value         The value being parsed that caused the exception
     * @param column        The column index
     */
    NoteException(String message, String value, int column) {
        super(message, value, column);
    }

    /**
     * Constructor that passes on an exception.
     *
     * @param cause The cause of the exception
     * @param value The value being parsed that caused the exception
     * @param column The column index.
     */
    NoteException(Throwable cause, String value, int column) {
        super(cause, value, column);
    }
}
