/*
 * Checked exception for document import failures, taking a message and an optional cause. The
 * nested Canceled subclass always carries the message "Canceled" so callers can catch it
 * separately.
 */
package com.nordedex.geneious.publicapi.plugin;

/**
 * An exception thrown by DocumentImporters when importing.
 */
public class DocumentImportException extends Exception {
    public DocumentImportException(String message) {
        super(message);
    }

    public DocumentImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class Canceled extends DocumentImportException {
        public Canceled() {
            super("Canceled");
        }
    }
}
