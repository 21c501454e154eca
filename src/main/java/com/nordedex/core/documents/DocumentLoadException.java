/*
 * Checked exception for document loading failures, built from a message, a cause, or both.
 */
package com.nordedex.core.documents;

public class DocumentLoadException extends Exception {
    public DocumentLoadException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentLoadException(String message) {
        super(message);
    }

    public DocumentLoadException(Exception e) {
        super(e);
    }
}
