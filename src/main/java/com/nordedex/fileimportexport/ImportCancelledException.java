package com.nordedex.fileimportexport;

/**
 * Thrown by a parser when the user cancels an import.
 */
public class ImportCancelledException extends Exception {

    public ImportCancelledException() {
        super("Import cancelled");
    }

    public ImportCancelledException(String message) {
        super(message);
    }
}
